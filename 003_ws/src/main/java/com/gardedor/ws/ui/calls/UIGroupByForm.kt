/*
 * Shows a dialog for editing a pattern under a given key and hands back the compiled Regex.
 * initialize fills the fields from pKey and pValue and wires the buttons, and show opens the
 * dialog over rootPane. Accept compiles the trimmed text: an invalid pattern keeps the dialog open
 * with the error message shown, and a valid one closes it and passes the Regex to onAction.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.ui.ViewController
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialog.DialogTransition
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.StackPane

class UIGroupByForm(private val rootPane: StackPane, private val pKey: String, private val pValue: String, private val onAction: (Regex) -> Unit) : ViewController("calls/GroupByForm") {

    override val root: Parent by fxml()

    // injected objects from fxml
    @FXML
    private lateinit var dialog: JFXDialog
    @FXML
    private lateinit var acceptButton: Button
    @FXML
    private lateinit var cancelButton: Button
    @FXML
    private lateinit var pattern: TextField
    @FXML
    private lateinit var key: Label
    @FXML
    private lateinit var errorText: Label


    /**
     * Initialize pane.
     */
    override fun initialize() {
        dialog.transitionType = DialogTransition.TOP
        // set value
        pattern.text = pValue
        key.text = pKey
        // disable accept button if pattern is empty
        acceptButton.disableProperty().bind(pattern.textProperty().isEmpty)
        // Queued on the FX thread so that focus is requested after initialize has returned.
        Platform.runLater { pattern.requestFocus() }
        cancelButton.onAction = EventHandler {
            dialog.close()
        }
        acceptButton.onAction = EventHandler {
            // Text made only of spaces passes the empty check above, yet it trims to an empty
            // pattern.
            runCatching { Regex(pattern.text.trim()) }
                .onFailure { e ->
                    errorText.isVisible = true
                    errorText.text = e.localizedMessage
                }
                .onSuccess { rx ->
                    dialog.close()
                    // The dialog is already closed when the callback runs.
                    onAction(rx)
                }
        }
    }

    /**
     * Show this as dialog.
     */
    fun show() {
        dialog.show(rootPane)
    }

}
