/*
 * Tree cell for the execution tree. It renders each Call through an InvocationCellView and passes
 * in the entry point's total duration, the application, the agent id and the shared eposition
 * property.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.Call
import javafx.scene.control.ContentDisplay
import javafx.scene.control.TreeCell

class EntryPointViewSetupTreeClosure1x1(private val view: EntryPointView) : TreeCell<Call>() {

    override fun updateItem(item: Call?, empty: Boolean) {
        super.updateItem(item, empty)
        // Text and graphic are reset so that a recycled or empty cell shows nothing stale, and
        // only the graphic is ever displayed.
        this.graphic = null
        this.text = null
        this.contentDisplay = ContentDisplay.GRAPHIC_ONLY
        item?.also {execution ->
            val vm = InvocationCellViewModel(execution, view.entryPoint.duration, view.application, view.entryPoint.agentId)
            graphic = InvocationCellView(view.rootPane, vm, view.epositionProperty).root
        }
    }

}
