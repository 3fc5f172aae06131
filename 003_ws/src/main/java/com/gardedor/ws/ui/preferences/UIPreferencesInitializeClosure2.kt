package com.gardedor.ws.ui.preferences

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

// The permissions list only shows the permissions: a selection is cleared at once
internal class UIPreferencesInitializeClosure2(private val preferences: UIPreferences) : ChangeListener<Permission> {
    override fun changed(observable: ObservableValue<out Permission>?, oldValue: Permission?, newValue: Permission?) {
        Platform.runLater { preferences.permissionsList.selectionModel.clearSelection() }
    }
}
