package com.gardedor.ws.ui.preferences

import javafx.event.EventHandler
import javafx.stage.WindowEvent

// Closing the preferences window stores the application preferences
internal object UIPreferencesStageClosure2x1x1 : EventHandler<WindowEvent> {
    override fun handle(event: WindowEvent) {
        AppConfiguration.storeAppPreferences()
    }
}
