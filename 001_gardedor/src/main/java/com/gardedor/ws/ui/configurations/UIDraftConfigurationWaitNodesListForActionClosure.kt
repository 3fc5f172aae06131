/*
 * Collapses a JFXNodesList after a pause once a watched Boolean turns false. A true value does
 * nothing.
 */
package com.gardedor.ws.ui.configurations

import com.jfoenix.controls.JFXNodesList

import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.event.EventHandler

internal class UIDraftConfigurationWaitNodesListForActionClosure<T>(private val pause: PauseTransition, private val nodesList: JFXNodesList) : ChangeListener<Boolean> {

    override fun changed(observable: ObservableValue<out Boolean>?, oldValue: Boolean?, value: Boolean) {
        if (value) return
        // playFromStart restarts a running pause, so false values that arrive in quick succession
        // still end in a single collapse.
        this.pause.onFinished = EventHandler {
            Platform.runLater { this.nodesList.animateList(false) }
        }
        this.pause.playFromStart()
    }
}
