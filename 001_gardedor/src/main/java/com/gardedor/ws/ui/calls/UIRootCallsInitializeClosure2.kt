/*
 * When the observed flag becomes true, selects all text in the calls search field, queued on the
 * JavaFX thread through Platform.runLater; false or null does nothing.
 */
package com.gardedor.ws.ui.calls

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

internal class UIRootCallsInitializeClosure2(private val calls: UIRootCalls) : ChangeListener<Boolean> {
    override fun changed(observable: ObservableValue<out Boolean>?, oldValue: Boolean?, newValue: Boolean?) {
        if (newValue == true) {
            Platform.runLater {
                calls.searchTableEntry.selectAll()
            }
        }
    }
}
