package com.gardedor.ws.ui.preferences

import com.gardedor.ws.ManagerConnection

// Removes the connection and its stored settings
internal class UIPreferencesRemoveConnectionInlinedApplyLambda1(
        private val preferences: UIPreferences,
        private val connection: ManagerConnection
) : () -> Unit {
    override fun invoke() {
        AppConfiguration.removeConnection(connection.address)
        AppConfiguration.connections.remove(connection)
        preferences.connectionsTable.items.remove(connection)
    }
}
