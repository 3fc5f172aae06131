/*
 * Renders metric records as checkboxes labelled with the agent's instance name and tinted with the
 * record's color, saturated. Toggling a box writes its state back to the record's displayed flag.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.extensions.toRGBA
import javafx.scene.control.CheckBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell
import javafx.scene.paint.Color

class KVGraphViewInitializeClosure3x1(
        private val graphView: KVGraphView
) : ListCell<KVGraphView.MetricRecord>() {
    override fun updateItem(item: KVGraphView.MetricRecord?, empty: Boolean) {
        super.updateItem(item, empty)
        // Cells are reused, so the old graphic is cleared before the null check leaves an empty
        // cell blank.
        graphic = null
        contentDisplay = ContentDisplay.GRAPHIC_ONLY
        if (item == null) return

        // Select Instance checkbox.
        val box = CheckBox(item.agent.instanceName)
        box.isSelected = item.displayed.get()
        val color = (item.color.get() as Color).saturate()
        box.style = "-fx-text-fill: ${color.toRGBA()}"

        // Action Listener.
        box.setOnAction {
            item.displayed.set(box.isSelected)
            // Unchecking the last displayed record disables the instances button.
            graphView.uiInstancesButton.isDisable = graphView.data.values.none { it.displayed.get() }
        }

        graphic = box
    }
}
