/*
 * List cell that draws each Rule solely through a UIInstrumentationRule view, with no padding and
 * no text.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.ui.configurations.instrumentation.UIInstrumentationRule

import javafx.geometry.Insets
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell

class UIActiveConfigurationInitializeClosure4x1 internal constructor() : ListCell<Rule>() {

    override fun updateItem(item: Rule?, empty: Boolean) {
        super.updateItem(item, empty)
        // Empty cells get a null graphic so a reused cell shows no stale rule; otherwise a new
        // view is built on every update.
        graphic = if (item != null) UIInstrumentationRule(item).root else null
        padding = Insets(0.0)
        contentDisplay = ContentDisplay.GRAPHIC_ONLY
    }
}
