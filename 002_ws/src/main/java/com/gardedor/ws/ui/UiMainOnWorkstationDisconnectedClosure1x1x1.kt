package com.gardedor.ws.ui

import com.gardedor.ws.AppConfiguration
import javafx.application.Platform
import kotlin.system.exitProcess

/**
 * make sure to store preferences before actually exiting the app
 */
object UiMainOnWorkstationDisconnectedClosure1x1x1 : () -> Unit {
    override fun invoke() {
        // Stored first, because nothing after exitProcess(0) runs.
        AppConfiguration.storeAppPreferences()
        Platform.exit()
        exitProcess(0)
    }

}
