/*
 * Shows a progress overlay with an optional message on top of a StackPane while blurring the pane
 * beneath it. startBusy adds the overlay once and remembers the pane; disable or endBusy remove it
 * and clear the blur.
 */
package com.gardedor.ws.ui.common

import com.gardedor.ws.ui.View
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ProgressIndicator
import javafx.scene.effect.GaussianBlur
import javafx.scene.layout.StackPane

class BusyView(private val infoText: String = "Operation in progress...") : View("Busy") {

    override val root : Parent by fxml()

    @FXML private lateinit var label: Label
    @FXML private lateinit var uiProgress: ProgressIndicator

    override fun initialize() {
        label.isVisible = infoText.isNotBlank()
        label.text = infoText
        // A negative progress makes the indicator indeterminate.
        uiProgress.progress = -1.0
    }

    private var blockedPane : Parent? = null

    fun startBusy(stackPane: StackPane, paneToBlock : Parent) {
        // Guard keeps repeated calls from adding the overlay twice or replacing the remembered
        // pane.
        if (stackPane.children.contains(root))
            return
        blockedPane = paneToBlock
        paneToBlock.toBack()
        paneToBlock.effect = GaussianBlur(20.0)
        stackPane.children.add(root)
        root.toFront()
    }

    /**
     * Unlike endBusy, also brings the remembered pane back to front and forgets it.
     */
    fun disable(stackPane: StackPane) {
        if(stackPane.children.contains(root)) {
            stackPane.children.remove(root)
            blockedPane?.effect = null
            blockedPane?.isDisable = false
            blockedPane?.toFront()
        }
        blockedPane = null
    }

    /**
     * Acts on the pane passed in and leaves the stored blockedPane untouched.
     */
    fun endBusy(stackPane: StackPane, blockedPane : Parent) {
        if(stackPane.children.contains(root)) {
            stackPane.children.remove(root)
            blockedPane.effect = null
            blockedPane.isDisable = false
        }
    }
}
