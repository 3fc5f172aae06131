/*
 * List cell that shows each rule only as the graphic of a UiInstrumentationRule tied to the view's
 * rules pane, with zero padding, and no graphic for empty rows.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.common.rules.Rule
import com.gardedor.ws.ui.profiles.instrumentation.UiInstrumentationRule

import javafx.geometry.Insets
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell

class ActiveProfileViewInitializeClosure7x1(private val view: ActiveProfileView): ListCell<Rule>() {
    override fun updateItem(item: Rule?, empty: Boolean) {
        super.updateItem(item, empty)
        graphic = if (null == item) null else UiInstrumentationRule(view.rulesPane, item).root
        padding = Insets(0.0)
        contentDisplay = ContentDisplay.GRAPHIC_ONLY
    }
}
