/*
 * Renders each entry point in a list cell as a graphic built from a view model bound to the
 * application.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.EntryPoint
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell

 class UiEntryPointsSetupListViewClosure1x1(private val uiEntryPoints: UiEntryPoints) : ListCell<EntryPoint>() {
    override fun updateItem(item: EntryPoint?, empty: Boolean) {
        super.updateItem(item, empty)
        // The old graphic is cleared first, so a cell reused for an empty row shows nothing.
        graphic = null
        contentDisplay = ContentDisplay.GRAPHIC_ONLY
        if (item != null) {
            val cellViewModel = EntryPointCellViewModel(item, uiEntryPoints.application)
            graphic = EntryPointCellView(uiEntryPoints.stackPane, cellViewModel).root
        }
    }
}
