/*
 * Import action that asks the user to pick an XML agent profile file, with the chooser owned by
 * the view's window, and passes the picked file to the view's import.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.ui.common.pickupFile
import javafx.stage.FileChooser

/**
 * Import profile action
 */
internal class ProfilesViewSettingsPopupClosure2x1x2(
    private val view: ProfilesView
) : () -> Unit {
    override fun invoke() {
        // Get selected file
        val window = view.rootStackPane.scene.window
        pickupFile(
            window,
            "Open Agent Profile File",
            filter = FileChooser.ExtensionFilter("Agent Profile File", "*.xml")) {
            view.importProfileFromFile(it)
        }
    }
}
