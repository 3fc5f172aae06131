/*
 * Double-click handler for the active configuration's rule list. It opens the formatter editor
 * only for a FormattedRule; for any other rule it clears the list selection.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.FormattedRule
import com.gardedor.ws.ui.configurations.instrumentation.forms.FormatterInclusion

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class UIActiveConfigurationInitializeClosure3<T : Event>( private val outer: UIActiveConfiguration ) : EventHandler<MouseEvent> {

    override fun handle(it: MouseEvent) {
        // Only exactly two clicks go on; single and triple clicks are ignored.
        if (2 != it.clickCount)
            return

        val rule = outer.selectedRule
        if (rule is FormattedRule)
            // The editor is shown over the root stack pane and receives the draft's
            // instrumentation rules alongside the selected rule.
            FormatterInclusion(outer.rootStackPane, rule, outer.configuration.draft.instrumentationRules).show()
        else
            outer.listRules.selectionModel.clearSelection()
    }

}
