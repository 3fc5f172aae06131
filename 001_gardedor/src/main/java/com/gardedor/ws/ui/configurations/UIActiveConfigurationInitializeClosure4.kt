package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.ui.configurations.instrumentation.UIInstrumentationRule
import javafx.geometry.Insets
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

/**
 * This object is used by the ``Rules`` list (Instrumentation Rules)
 * to load the graphics (in form a object [UIInstrumentationRule]) for each rule.
 * It also removes the padding of each cell.
 */
internal object UIActiveConfigurationInitializeClosure4 : Callback<ListView<Rule>, ListCell<Rule>> {
    override fun call(listView: ListView<Rule>?): ListCell<Rule> {
        return object: ListCell<Rule>() {

            override fun updateItem(item: Rule?, empty: Boolean) {
                super.updateItem(item,empty)
                // A fresh graphic is built on every update; empty cells get none, so reused cells
                // never keep an old rule.
                graphic = if(item!=null) UIInstrumentationRule(item).root else null
                padding = Insets(0.0)
                // Graphic only, so the cell's own text is never shown.
                contentDisplay = ContentDisplay.GRAPHIC_ONLY
            }
        }
    }
}
