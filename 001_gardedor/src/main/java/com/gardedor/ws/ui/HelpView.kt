/*
 * Shows a help page in an embedded web view. It keeps a busy indicator over the pane from
 * initialization until the web engine's load worker reports success.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.ui.common.BusyView

import javafx.concurrent.Worker
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.web.WebView

class HelpView : View("Help") {
    private val busy = BusyView()

    override val root: Parent by fxml()

    @FXML private lateinit var uiViewPane: StackPane
    @FXML private lateinit var uiViewBox: VBox
    @FXML private lateinit var uiWeb: WebView

    override fun initialize() {
        busy.startBusy(uiViewPane, uiViewBox)
        // The listener is registered before load() is called, so the SUCCEEDED transition cannot
        // be missed; if loading never succeeds, the busy indicator stays up.
        uiWeb.engine.loadWorker.stateProperty().addListener { _, _, new ->
            if (new == Worker.State.SUCCEEDED) {
                busy.endBusy(uiViewPane, uiViewBox)
            }
        }
        uiWeb.engine.load("https://docs.app.example")
    }
}
