/*
 * Contract for saving and restoring one UI section's layout in Preferences.
 */
package com.gardedor.ws.ui.preferences.layout

import java.util.prefs.Preferences

interface AppLayout {
    fun store(parent: Preferences)
    fun load(root: Preferences)
    fun getId(): String
}
