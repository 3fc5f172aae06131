/*
 * Tree cell that draws each Call as a freshly built InvocationCellView, taking the total duration,
 * application and agent id from the owning EntryPointView.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.Call
import javafx.scene.control.ContentDisplay
import javafx.scene.control.TreeCell

class EntryPointViewSetupTreeClosure1x1(private val view: EntryPointView) : TreeCell<Call>() {

    override fun updateItem(item: Call?, empty: Boolean) {
        super.updateItem(item, empty)
        // Cells are reused, so graphic and text are cleared first, and an empty or null item then
        // leaves the cell blank.
        graphic = null
        text = null
        contentDisplay = ContentDisplay.GRAPHIC_ONLY
        if (item != null) {
            val viewModel = InvocationCellViewModel(item, view.entryPoint.duration, view.application, view.entryPoint.agentId)
            val cellView = InvocationCellView(parentStackPane = view.rootPane, viewModel = viewModel, eposition = view.epositionProperty)
            graphic = cellView.root
        }
    }
}
