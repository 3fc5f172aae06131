package com.gardedor.ws.ui.configurations

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

/**
 * Selects the whole text of the rules search entry once the observed value becomes true.
 */
internal class UIActiveConfigurationInitializeClosure5(private val activeConfiguration: UIActiveConfiguration) : ChangeListener<Boolean> {
    override fun changed(observable: ObservableValue<out Boolean>?, oldValue: Boolean?, newValue: Boolean) {
        // Only a change to true selects; the selection runs later on the JavaFX application
        // thread.
        if (newValue) Platform.runLater { activeConfiguration.searchEntryRules.selectAll() }
    }
}
