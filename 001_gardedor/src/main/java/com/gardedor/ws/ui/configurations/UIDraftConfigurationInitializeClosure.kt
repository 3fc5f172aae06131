/*
 * Copies each new selection into the configuration's selectedRule.
 */
package com.gardedor.ws.ui.configurations

import com.gardedor.core.protocol.rules.Rule

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

class UIDraftConfigurationInitializeClosure(private val configuration: UIDraftConfiguration) : ChangeListener<Rule> {
    override fun changed(observable: ObservableValue<out Rule>?, oldValue: Rule?, newValue: Rule?) {
        // The copy runs later on the JavaFX application thread. When the selection is cleared,
        // newValue is null, so null is stored.
        Platform.runLater {
            configuration.selectedRule = newValue
        }
    }
}
