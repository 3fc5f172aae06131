/*
 * Supplies a ListView cell that draws each EntryPoint as a freshly built EntryPointCellView, using
 * the list's application and StackPane.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.EntryPoint

import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell

class UiEntryPointsSetupListViewClosure1x1 internal constructor(private val points: UiEntryPoints) : ListCell<EntryPoint>() {

    override fun updateItem(item: EntryPoint?, empty: Boolean) {
        super.updateItem(item, empty)
        // Reset first so that a reused cell which becomes empty shows nothing.
        graphic = null
        contentDisplay = ContentDisplay.GRAPHIC_ONLY
        item?.let {
            val model = EntryPointCellViewModel(it, points.application)
            val view = EntryPointCellView(points.stackPane, model)
            graphic = view.root
        }
    }

}
