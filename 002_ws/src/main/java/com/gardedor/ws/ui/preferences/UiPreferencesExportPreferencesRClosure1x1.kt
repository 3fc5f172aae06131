/*
 * Action that writes all application configuration into the chosen directory. On any exception it
 * logs the error and shows an error dialog over the preferences view.
 */
package com.gardedor.ws.ui.preferences

import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.common.showError
import java.io.File
import javafx.application.Platform

internal class UiPreferencesExportPreferencesRClosure1x1(
        private val file: File,
        private val preferences: UiPreferences
) : () -> Unit {
    override fun invoke() {
        try {
            // The file is treated as a directory, so /home/u becomes /home/u/fw-preferences.xml.
            val out = File(file.absolutePath + File.separator + "fw-preferences.xml")
            AppConfiguration.exportAll(out)
        } catch (e: Exception) {
            severe(e = e)
            // The dialog is posted through runLater so it is built on the JavaFX application
            // thread.
            Platform.runLater { showError(preferences.rootStackPane, "Export settings", "Export failed. See logs for details.") }
        }
    }
}
