/*
 * Action callback that walks from the event's source node to its scene's window, casts it to
 * OnlineWindow and passes it to deleteOnlineWindow.
 */
package com.gardedor.ws.ui.online

import javafx.event.ActionEvent
import javafx.scene.Node

internal class UIOnlineStageInitializeClosure12x1(private val event: ActionEvent) : () -> Unit {

    override fun invoke() {
        val menuItem = event.source as Node
        val scene = menuItem.scene
        val window = scene.window as OnlineWindow
        deleteOnlineWindow(window)
    }

}
