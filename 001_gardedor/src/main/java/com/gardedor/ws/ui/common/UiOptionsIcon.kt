/*
 * Clickable icon pane that passes itself to the callback, deferred with Platform.runLater so the
 * callback runs after the current mouse event finishes.
 */
package com.gardedor.ws.ui.common

import javafx.application.Platform
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane

class UiOptionsIcon(onClick: (Region) -> Unit): StackPane() {
    init {
        val r = makeIcon("/img/streamline-icon-navigation-menu-horizontal@64x64.png",32)
        children.add(r)
        style = "-fx-cursor: hand;"
        setOnMouseClicked {
            Platform.runLater {
                onClick(this)
            }
        }
    }
}
