/*
 * Renders each rule in a JavaFX list as a graphic built by UiInstrumentationRule, wiring its
 * remove, formatter-edit and edit actions back to the view. Empty cells show no graphic but still
 * get zero padding and graphic-only display.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.common.rules.FormattedRule
import com.gardedor.common.rules.Rule
import com.gardedor.common.rules.Rule.TYPE
import com.gardedor.ws.ui.profiles.instrumentation.UiInstrumentationRule

import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell

import kotlin.collections.listOf

class DraftProfileViewInitializeClosure7x1(private val view: DraftProfileView) : ListCell<Rule>() {
    override fun updateItem(item: Rule?, empty: Boolean) {
        super.updateItem(item, empty)

        // Cleared on every update so a reused cell never keeps the graphic of a rule it showed
        // before.
        graphic = null
        if (item != null) {
            // Method access rules get no edit action
            val formFillFunction: (() -> Unit)? = if (item.type == TYPE.METHOD_ACCESS || item.type == TYPE.METHOD_ACCESSOR) {
                null
            } else {
                {
                    // Non-exclusion rules open the inclusion editor; every exclusion rule opens
                    // the class/method exclusion editor.
                    when {
                        !item.isExclusion() -> view.editInclusionRule(item)
                        else -> view.editExclusionClassMethodRule(item)
                    }
                }
            }

            val graphicFxNode: Node = UiInstrumentationRule(
                    view.rulesPane,
                    item,
                    { view.removeRules(listOf(item)) },
                    {
                        // The copy must be a FormattedRule, or the cast throws when this action
                        // fires.
                        view.editInclusionFormatterRule(item.copy() as FormattedRule)
                    },
                    formFillFunction
            ).root
            graphic = graphicFxNode
        }
        padding = Insets(0.0)
        contentDisplay = ContentDisplay.GRAPHIC_ONLY
    }
}
