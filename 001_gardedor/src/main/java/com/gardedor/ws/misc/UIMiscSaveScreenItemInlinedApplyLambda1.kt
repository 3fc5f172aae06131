/*
 * Handles a save-image action: it asks for a target file, ensures a .png ending, writes a
 * screenshot of the node there and shows a success or error message in the pane.
 */
package com.gardedor.ws.misc

import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.common.showInfo
import java.io.File
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.layout.StackPane
import javafx.stage.Window

internal class UIMiscSaveScreenItemInlinedApplyLambda1(private val owner: Window?,
                          private val screenNode: Node,
                          private val pane: StackPane) : EventHandler<ActionEvent> {
    override fun handle(event: ActionEvent?) {
        saveFile(owner, "Save image as") {
            // Only a lowercase .png ending is kept as is; any other name, including one ending in
            // .PNG, gets .png appended.
            val export = if (it.name.endsWith(".png")) it else File(it.absolutePath + ".png")
            // Only the error flag decides which message is shown; the callback's second argument
            // is ignored.
            makeScreenshot(export, screenNode) { error, _ ->
                if (error) {
                    showError(pane, "Image export", "Image export failed.")
                } else {
                    showInfo(pane, "Image export", "Image exported successfully.")
                }
            }
        }
    }
}
