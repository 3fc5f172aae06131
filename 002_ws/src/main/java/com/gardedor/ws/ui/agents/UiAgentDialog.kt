package com.gardedor.ws.ui.agents

import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.application.Platform
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/**
 * Dialog showing the answer of one agent query: [onAgentCallback] sends the query when the dialog opens
 * and fills [body] with the answer.
 */
class UiAgentDialog(
    private val rootStackPane: StackPane,
    title: String,
    agentName: String,
    body: Parent,
    private val onAgentCallback: () -> Unit
) {

    private val layout = JFXDialogLayout()
    private val dialog = JFXDialog()

    init {
        val titleLabel = Label(title).apply { styleClass.add("description-title") }
        val agentLabel = Label(agentName).apply { styleClass.add("description") }
        layout.setHeading(VBox(titleLabel, agentLabel).apply { spacing = 3.0 })

        VBox.setVgrow(body, Priority.ALWAYS)
        layout.setBody(VBox(body))

        val closeButton = JFXButton("Close").apply {
            styleClass.add("primButton")
            setOnAction { dialog.close() }
        }
        layout.setActions(closeButton)
        layout.prefWidthProperty().bind(rootStackPane.widthProperty().multiply(0.6))
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().multiply(0.7))

        dialog.transitionType = JFXDialog.DialogTransition.CENTER
        dialog.content = layout
    }

    fun show() {
        Platform.runLater {
            dialog.show(rootStackPane)
            onAgentCallback()
        }
    }
}
