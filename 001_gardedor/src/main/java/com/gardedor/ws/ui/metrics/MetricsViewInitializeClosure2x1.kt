/*
 * Tree cell that shows only a graphic, built by MetricsView from the item and its parent item.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.ui.common.UiMetricsTree
import javafx.scene.control.ContentDisplay
import javafx.scene.control.TreeCell

class MetricsViewInitializeClosure2x1(private val metricsView: MetricsView) : TreeCell<UiMetricsTree.SymbolItem>() {

    override fun updateItem(item: UiMetricsTree.SymbolItem?, empty: Boolean) {
        super.updateItem(item, empty)

        // Reused cells get cleared first, so empty or null items show nothing.
        graphic = null
        text = null
        contentDisplay = ContentDisplay.GRAPHIC_ONLY

        item?.run {
            graphic = metricsView.treeCell(this, treeItem.parent.value as UiMetricsTree.SymbolItem)
        }
    }
}
