/*
 * Whenever the watched Boolean turns true, calls selectAll on the configuration's
 * searchEntryMBeans.
 */
package com.gardedor.ws.ui.configurations

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

internal class UIDraftConfigurationInitializeClosure9<T>(
        private val configuration: UIDraftConfiguration) : ChangeListener<Boolean> {

    override fun changed(observable: ObservableValue<out Boolean>?, oldValue: Boolean?, newValue: Boolean) {
        if (newValue) {
            // runLater defers the selection until the current event has finished.
            Platform.runLater { this.configuration.searchEntryMBeans.selectAll() }
        }
    }
}
