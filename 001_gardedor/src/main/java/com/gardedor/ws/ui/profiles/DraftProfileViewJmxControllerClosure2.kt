/*
 * Supplies a UiJMX for the draft view's current profile inside its root stack pane, set to grow
 * vertically within a VBox.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.ui.profiles.jmx.UiJMX

import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class DraftProfileViewJmxControllerClosure2(private val view: DraftProfileView) : () -> UiJMX {
    override fun invoke(): UiJMX {
        val profile = view.profile
        val pane = view.rootStackPane

        return UiJMX(profile, pane).apply {
            VBox.setVgrow(root, Priority.ALWAYS)
        }
    }
}
