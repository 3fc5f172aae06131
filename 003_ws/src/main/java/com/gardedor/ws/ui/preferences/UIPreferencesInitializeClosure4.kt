package com.gardedor.ws.ui.preferences

import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

internal object UIPreferencesInitializeClosure4 : Callback<ListView<Permission>, ListCell<Permission>> {
    override fun call(param: ListView<Permission>): ListCell<Permission> {
        return UIPreferencesInitializeClosure4x1()
    }
}
