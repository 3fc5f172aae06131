package com.gardedor.ws.ui.preferences

import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.common.showError
import java.io.File
import javafx.application.Platform
import kotlin.concurrent.thread

// Exports the application preferences to fw-preferences.xml in the chosen directory
internal class UIPreferencesExportPreferencesClosure(private val preferences: UIPreferences) : (File) -> Unit {
    override fun invoke(directory: File) {
        thread {
            try {
                AppConfiguration.exportAll(File(directory.absolutePath + File.separator + "fw-preferences.xml"))
            } catch (e: Exception) {
                severe(e = e)
                Platform.runLater { showError(preferences.rootStackPane, "Export settings", "Export failed. See logs for details.") }
            }
        }
    }
}
