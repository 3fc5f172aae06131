/*
 * Shows a busy overlay over a pane inside a StackPane. startBusy sends the pane back, blurs it and
 * adds the overlay root on top, and endBusy removes the overlay and clears the blur. Both first
 * check whether the overlay is already a child, so repeated calls change nothing.
 */
package com.gardedor.ws.ui.common

import com.gardedor.ws.ui.ViewController
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.effect.GaussianBlur
import javafx.scene.layout.StackPane

class UIBusy(private val infoText: String = "Operation in progress...") : ViewController("Busy") {

    @FXML
    private lateinit var label: Label

    override val root: Parent by fxml()

    override fun initialize() {
        // A blank infoText, such as "  ", hides the label rather than showing empty text.
        label.isVisible = !infoText.isBlank()
        label.text = infoText
    }

    fun startBusy(stackPane: StackPane, pane: Parent) {
        if (stackPane.children.contains(root)) {
            return
        }
        pane.toBack()
        pane.effect = GaussianBlur(20.0)
        stackPane.children.add(root)
    }

    fun endBusy(stackPane: StackPane, pane: Parent) {
        if (stackPane.children.contains(root)) {
            stackPane.children.remove(root)
            pane.effect = null
            pane.isDisable = false
        }
    }

}
