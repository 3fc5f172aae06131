/*
 * Menu action that opens the new-graph form: with no arguments for KEY symbols, otherwise preset
 * to the view's recent application and unlocked.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.api.SymbolType
import com.gardedor.ws.ui.common.UiMetricsTree

internal class MetricsViewTreeCellActionMenuPopupClosure1x1x1(
    private val item: UiMetricsTree.SymbolItem,
    private val view: MetricsView
) : () -> Unit {
    override fun invoke() {
        when (item.type) {
            SymbolType.KEY -> view.newGraphView.show()
            else -> view.newGraphView.show(view.recentApplication, isLocked = false)
        }
    }
}
