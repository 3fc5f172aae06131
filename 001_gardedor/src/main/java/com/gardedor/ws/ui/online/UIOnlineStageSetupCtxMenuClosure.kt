/*
 * Action handler that, on a later pass of the JavaFX application thread, opens the settings,
 * brings the settings pane to the front and marks it visible.
 */
package com.gardedor.ws.ui.online

import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.event.EventHandler

internal class UIOnlineStageSetupCtxMenuClosure(private val stage: UIOnlineStage) : EventHandler<ActionEvent> {
    override fun handle(event: ActionEvent?) {
        Platform.runLater {
            stage.openSettings()
            stage.settingsPane.toFront()
            stage.settingsVisible = true
        }
    }
}
