package com.gardedor.ws.ui.configurations

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

/**
 * This listener is similar to [UIActiveConfigurationInitializeClosure5].
 * This one selects the whole text of the MBeans search entry.
 */
internal class UIActiveConfigurationInitializeClosure8(private val activeConfiguration: UIActiveConfiguration) : ChangeListener<Boolean> {
    override fun changed(observable: ObservableValue<out Boolean>?, oldValue: Boolean?, newValue: Boolean) {
        // As for the rules entry, only true selects, deferred to the JavaFX application thread.
        if (newValue) Platform.runLater { activeConfiguration.searchEntryMBeans.selectAll() }
    }
}
