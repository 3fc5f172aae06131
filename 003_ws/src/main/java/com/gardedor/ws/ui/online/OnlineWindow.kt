/*
 * Builds a non-modal window for one galaxy. It takes its size from the galaxy's stored stage size
 * and its title from the bound galaxy identifier. Close requests, key presses and key releases
 * each go to their own handler object. isShiftDown is volatile, so a value written on one thread
 * is visible to every other thread.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.css
import com.gardedor.ws.model.Galaxy
import javafx.scene.Scene
import javafx.stage.Modality
import javafx.stage.Stage
import kotlin.jvm.Volatile

class OnlineWindow(val galaxy: Galaxy) : Stage() {

    /**
     * Receives this window's minWidth property, so the stage view can bind or read the window's
     * minimum width.
     */
    val onlineUI = UIOnlineStage(this, galaxy, this.minWidthProperty())

    @Volatile
    var isShiftDown: Boolean = false
        internal set

    init {
        minHeight = 200.0
        minWidth = 200.0
        val scene = Scene(onlineUI.root)
        scene.stylesheets.add(css("/css/material.css"))
        this.scene = scene
        // stageSize is read as index 0 for width and index 1 for height.
        width = galaxy.stageSize[0]
        height = galaxy.stageSize[1]
        initModality(Modality.NONE)
        titleProperty().bind(galaxy.identifier)
        centerOnScreen()
        onCloseRequest = OnlineWindowClosure(this)
        scene.onKeyPressed = OnlineWindowClosure2(this)
        scene.onKeyReleased = OnlineWindowClosure3(this)
    }

}
