package com.gardedor.ws.ui.preferences

import com.gardedor.ws.openWebBrowser
import javafx.event.ActionEvent
import javafx.event.EventHandler

// The download link of the update notice opens the download page
internal object UIPreferencesInitializeClosure : EventHandler<ActionEvent> {
    override fun handle(event: ActionEvent) {
        openWebBrowser("http://downloads.example")
    }
}
