package com.gardedor.ws.ui.preferences

import javafx.application.Platform

// Shows the answer of the update check: the latest version, or the newer one to download
internal class UIPreferencesCheckForUpdatesClosure(private val preferences: UIPreferences) : (String?) -> Unit {
    override fun invoke(version: String?) {
        Platform.runLater {
            preferences.updateProgress.isVisible = false
            preferences.updateInfo.text = if (version == null) {
                "You already have the latest version."
            } else {
                preferences.supportLink.isVisible = true
                "Acme $version is now available! You can download it from"
            }
        }
    }
}
