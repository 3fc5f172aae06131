/*
 * List cell for the symptom list. It shows each fault as a SymptomCellView, built with two
 * callbacks bound to the view and the fault, in graphic-only mode.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.Fault
import javafx.geometry.Insets
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell

class FaultLogViewInitializeClosure6x1 internal constructor(private val view: FaultLogView) : ListCell<Fault>() {
    override fun updateItem(item: Fault?, empty: Boolean) {
        super.updateItem(item, empty)
        graphic = item?.let {
            // Unknown application: the cell is left untouched
            val application = APPLICATIONS[item.events[0].appId] ?: return
            SymptomCellView(
                item,
                FaultLogViewInitializeUpdateItemClosure6x1x1x1(view, it),
                FaultLogViewInitializeUpdateItemClosure6x1x1x2(item, application, view)
            ).root
        }
        padding = Insets(0.0)
        contentDisplay = ContentDisplay.GRAPHIC_ONLY
    }
}
