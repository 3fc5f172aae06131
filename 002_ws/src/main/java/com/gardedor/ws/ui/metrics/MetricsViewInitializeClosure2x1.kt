/*
 * Tree cell for the metrics tree that shows each symbol only as a graphic built by the view from
 * the item and its parent's value.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.ui.common.UiMetricsTree

import javafx.scene.control.ContentDisplay
import javafx.scene.control.TreeCell

class MetricsViewInitializeClosure2x1 internal constructor(
    private val view: MetricsView
) : TreeCell<UiMetricsTree.SymbolItem>() {
    override fun updateItem(symbolItem: UiMetricsTree.SymbolItem?, empty: Boolean) {

        super.updateItem(symbolItem, empty)

        // Reset first because cells are reused, so an emptied cell must not keep the previous
        // item's graphic.
        graphic = null
        text = null
        contentDisplay = ContentDisplay.GRAPHIC_ONLY

        if (symbolItem != null) {
            graphic = view.treeCell(symbolItem, treeItem.parent.value)
        }
    }
}
