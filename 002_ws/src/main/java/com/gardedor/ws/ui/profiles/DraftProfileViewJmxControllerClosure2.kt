/*
 * Builds a UiJMX for the view's profile, giving it the view's root stack pane, and sets its root
 * to grow vertically when placed in a VBox; each call builds a new one.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.ui.profiles.jmx.UiJMX

import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class DraftProfileViewJmxControllerClosure2(private val view: DraftProfileView) : () -> UiJMX {
    override fun invoke(): UiJMX {
        val profile: SuperProfile = view.profile
        val stackPane: StackPane = view.rootStackPane

        val uiJMX = UiJMX(profile, stackPane)
        VBox.setVgrow(uiJMX.root, Priority.ALWAYS)
        return uiJMX
    }
}
