package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.Rule
import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

/**
 * Listens to when a user selects a rule and stores it as the selected rule.
 */
internal class UIActiveConfigurationInitializeClosure(private val activeConfiguration: UIActiveConfiguration) : ChangeListener<Rule> {

    override fun changed(observable: ObservableValue<out Rule>?, oldValue: Rule?, newValue: Rule?) {
        // Deferred to the JavaFX application thread; a null newValue, meaning no selection, resets
        // selectedRule to null.
        Platform.runLater { activeConfiguration.selectedRule = newValue }
    }
}
