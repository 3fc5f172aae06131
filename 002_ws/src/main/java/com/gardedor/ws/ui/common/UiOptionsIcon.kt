/*
 * Shows a hand-cursor menu icon whose click runs the supplied action with the icon as receiver.
 */
package com.gardedor.ws.ui.common

import javafx.application.Platform
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane

class UiOptionsIcon(onClick: Region.() -> Unit) : StackPane() {
    init {
        val icon = makeIcon("/img/streamline-icon-navigation-menu-horizontal@64x64.png", 32)
        children.add(icon)
        style = "-fx-cursor: hand;"

        onMouseClicked = EventHandler<MouseEvent> {
            // runLater defers the action, so the click handler returns before the action runs.
            Platform.runLater { onClick() }
            Unit
        }
    }
}
