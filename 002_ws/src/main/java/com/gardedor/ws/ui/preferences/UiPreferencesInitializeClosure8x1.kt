/*
 * Callback that puts a selected file's absolute path into the logger-directory field.
 */
package com.gardedor.ws.ui.preferences

import java.io.File

internal class UiPreferencesInitializeClosure8x1(private val preferences: UiPreferences) : (File) -> Unit {
    override fun invoke(file: File) {
        preferences.loggerDirectory.text = file.absolutePath
    }
}
