/*
 * Handles a click on an operation button. It queues one task on the JavaFX application thread that
 * first collapses the nodes list and then runs the click callback.
 */
package com.gardedor.ws.ui.configurations

import com.jfoenix.controls.JFXNodesList

import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.event.EventHandler

class UIDraftConfigurationAddOperationButtonInlinedApplyLambda1(
    private val transX: Double,
    @Suppress("UnusedPrivateMember") private val bg: String,
    @Suppress("UnusedPrivateMember") private val fg: String,
    private val nodesList: JFXNodesList,
    private val onClicked: () -> Unit
) : EventHandler<ActionEvent> {

    override fun handle(event: ActionEvent?) {
        // Both steps share one queued task, so the list is always collapsed before the callback
        // runs.
        Platform.runLater {
            nodesList.animateList(false)
            onClicked()
        }
    }

}
