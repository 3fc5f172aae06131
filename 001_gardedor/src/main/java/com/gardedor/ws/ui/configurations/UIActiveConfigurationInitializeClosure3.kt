package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.FormattedRule
import com.gardedor.ws.ui.configurations.instrumentation.forms.FormatterInclusion
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * On a double click, presents the Formatter Inclusion form for the selected rule
 * if it is a [FormattedRule], otherwise clears the rules selection.
 */
internal class UIActiveConfigurationInitializeClosure3(private val activeConfiguration: UIActiveConfiguration) : EventHandler<MouseEvent> {

    override fun handle(event: MouseEvent) {
        // Only exactly two clicks open the form; single and triple clicks do nothing.
        if(2!=event.clickCount) return

        when(activeConfiguration.selectedRule) {
            is FormattedRule -> {
                val pane = activeConfiguration.rootStackPane
                val instrumentationRules = activeConfiguration.configuration.draft.instrumentationRules
                // The cast repeats the check because Kotlin cannot smart-cast a mutable property
                // of another object.
                val dialog = FormatterInclusion(pane, activeConfiguration.selectedRule as FormattedRule, instrumentationRules)
                dialog.show()
            }
            else ->
                activeConfiguration.listRules.selectionModel.clearSelection()
        }
    }
}
