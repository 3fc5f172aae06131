/*
 * Removes a manager connection from stored configuration by address, from the in-memory connection
 * list, and from the preferences table rows.
 */
package com.gardedor.ws.ui.preferences

import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.ManagerConnection

internal class UiPreferencesRemoveConnectionClosure1x1(
        private val connection: ManagerConnection,
        private val preferences: UiPreferences
) : () -> Unit {
    override fun invoke() {
        AppConfiguration.removeConnection(connection.address)
        AppConfiguration.connections.remove(connection)
        preferences.connectionsTable.items.remove(connection)
    }
}
