/*
 * Shows each rule in the list as a UIInstrumentationRule control, whose remove action deletes that
 * rule from the configuration held by the cell factory.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.ui.configurations.instrumentation.UIInstrumentationRule

import javafx.geometry.Insets
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell

class RuleCell(private val factory: UIDraftConfigurationInitializeClosure6) : ListCell<Rule>() {

    override fun updateItem(item: Rule?, empty: Boolean) {
        super.updateItem(item, empty)
        // Clearing first stops a reused cell that has become empty from still showing the control
        // for an earlier rule.
        graphic = null
        item?.also {
            val controller = UIInstrumentationRule(it, false) {
                factory.configuration.removeRules(listOf(it))
            }
            graphic = controller.root
        }
        padding = Insets(0.0)
        // Only the graphic is shown, so the cell never displays text.
        contentDisplay = ContentDisplay.GRAPHIC_ONLY
    }

}
