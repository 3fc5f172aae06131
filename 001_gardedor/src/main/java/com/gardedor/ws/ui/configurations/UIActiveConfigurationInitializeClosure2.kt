/*
 * A JavaFX change listener that ignores both the old and the new ObjectName and reacts only to the
 * fact that the value changed.
 */
package com.gardedor.ws.ui.configurations

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javax.management.ObjectName

/**
 * Clears the MBeans list selection whenever the observed MBean changes.
 */
internal class UIActiveConfigurationInitializeClosure2(private val activeConfiguration: UIActiveConfiguration) : ChangeListener<ObjectName> {

    override fun changed(observable: ObservableValue<out ObjectName>?, oldValue: ObjectName?, newValue: ObjectName?) {
        // runLater does the clearing on the JavaFX application thread at a later time, not inside
        // the change notification.
        Platform.runLater { activeConfiguration.listMBeans.selectionModel.clearSelection() }
    }
}
