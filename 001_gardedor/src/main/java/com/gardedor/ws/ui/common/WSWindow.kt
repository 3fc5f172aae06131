/*
 * Non-modal window whose scene root stacks a VBox over a steel background. It can start busy and
 * later receive its real content through setContent, which may be called from any thread because
 * the change is posted with Platform.runLater.
 */
package com.gardedor.ws.ui.common

import com.gardedor.ws.css
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Modality
import javafx.stage.Stage

/**
 * Stage that can show a busy indicator until its content is set
 */
class WSWindow(
    windowTitle: String = "",
    initialWidth: Double = 800.0,
    initialHeight: Double = 600.0,
    isBusy: Boolean = true,
    onWindowClose: () -> Unit = {}
) : Stage() {
    private val content = StackPane()
    private val rootBox = VBox()
    private val busy = BusyView()

    init {
        // by default, no modality.
        initModality(Modality.NONE)
        // The initial size is also the minimum, so the window cannot be resized below it.
        minHeight = initialHeight
        minWidth = initialWidth
        title = windowTitle
        content.children.add(rootBox)
        content.style = "-fx-background-color: -gardedor-bg-steel2"
        if (isBusy) {
            busy.startBusy(content, rootBox)
        }
        scene = Scene(content)
        scene.stylesheets.add(css("/css/material.css"))
        centerOnScreen()
        onCloseRequest = EventHandler {
            // The callback runs before the close, so it still sees the window open.
            onWindowClose()
            this.close()
        }
    }

    fun setContent(root: Parent) {
        Platform.runLater {
            busy.endBusy(content, rootBox)
            rootBox.children.add(root)
            VBox.setVgrow(root, Priority.ALWAYS)
        }
    }
}
