/*
 * Action handler that defers opening the details view to a later run on the JavaFX application
 * thread.
 */
package com.gardedor.ws.ui.online

import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.event.EventHandler

internal class UIOnlineStageSetupCtxMenuClosure2(private val stage: UIOnlineStage) : EventHandler<ActionEvent> {
    override fun handle(event: ActionEvent?) {
        Platform.runLater {
            stage.openDetails()
        }
    }
}
