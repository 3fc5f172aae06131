package com.gardedor.ws.ui.inspector

import javafx.application.Platform
import javafx.event.EventHandler
import javafx.scene.image.ImageView
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox

/**
 * Home button of the navigation bar: returns the window to the main view.
 * @property homeBox HBox holding the home icon
 * @property homeIcon ImageView of the home icon
 * @property inspector UIInspectorResult whose window is switched
 */
class UIInspectorResultSpecialInlinedApplyLambda4(private val homeBox: HBox,
                                                  private val homeIcon: ImageView,
                                                  private val inspector: UIInspectorResult) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        Platform.runLater {
            inspector.mainBox.children.remove(homeBox)
            inspector.setMainView(inspector.root)
        }
    }
}
