/*
 * List cell for a draft profile's rules. Each non-empty row shows only the graphic of a
 * UiInstrumentationRule built with the view's rules pane and its actions, with zero padding.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.common.rules.FormattedRule
import com.gardedor.common.rules.Rule
import com.gardedor.ws.ui.profiles.instrumentation.UiInstrumentationRule

import javafx.geometry.Insets
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell

class DraftProfileViewInitializeClosure7x1(private val view: DraftProfileView): ListCell<Rule>() {
    override fun updateItem(item: Rule?, empty: Boolean) {
        super.updateItem(item, empty)
        // Reset first so a reused cell that now holds no rule shows nothing.
        graphic = null

        // The edit action casts the rule to FormattedRule, so rules shown here are expected to be
        // of that type.
        item?.let {
            // Accessor rules cannot be removed, so they get no remove action
            graphic = UiInstrumentationRule(view.rulesPane, item, DraftProfileViewInitializeUpdateItemClosure7x1x1x1(view, item),
                { view.editInclusionFormatterRule(item.copy() as FormattedRule) },
                if (Rule.TYPE.METHOD_ACCESS != item.type && Rule.TYPE.METHOD_ACCESSOR != item.type)
                    DraftProfileViewInitializeUpdateItemClosure7x1x1x3(item, view) else null).root
        }

        padding = Insets(0.0)
        contentDisplay = ContentDisplay.GRAPHIC_ONLY
    }
}
