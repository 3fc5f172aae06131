/*
 * Builds modal alert dialogs from an FXML view and shows them over a given StackPane. The two
 * top-level helpers build an Information or Error alert with an "Ok" button and show it at once.
 * For other uses, a caller builds a UiAlert, may add or remove action buttons, and then calls
 * show. initialize fills the labels, picks the style class and icon by type, and wires the close
 * button. Buttons added through addAction close the dialog after running their action.
 */
package com.gardedor.ws.ui.common

import com.gardedor.ws.ui.components.FeedbackButton
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.StackPane

/**
 * Paths without a URL scheme, which JavaFX Image resolves against the classpath.
 */
private const val infoIconPath = "/img/streamline-icon-information-circle@128x128.png"
private const val confirmIconPath = "/img/streamline-icon-alert-circle@128x128.png"
private const val errorIconPath = "/img/streamline-icon-delete-2@128x128.png"
private const val successIconPath = "/img/streamline-icon-check-circle-1@128x128.png"

fun showInfo(container: StackPane, title: String, description: String) {
    UiAlert(container, title, description, UiAlert.Type.Information, "Ok")
        .show()
}

fun showError(container: StackPane, title: String, description: String) {
    UiAlert(container, title, description, UiAlert.Type.Error, "Ok")
        .show()
}

class UiAlert(
    private val container: StackPane,
    private val t: String,
    private val d: String,
    private val type: Type,
    private val closeName: String = "Cancel"
) :
    com.gardedor.ws.ui.View(
        "Alert"
    ) {
    enum class Type {
        Confirmation,
        Information,
        Error,
        Success
    }

    @FXML
    private lateinit var title: Label

    @FXML
    private lateinit var description: Label

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var layout: JFXDialogLayout

    @FXML
    private lateinit var closeButton: Button

    @FXML
    private lateinit var icon: ImageView

    override val root: Parent by fxml()

    override fun initialize() {
        closeButton.text = closeName
        title.text = t
        // Each type adds its own CSS class to the layout and returns its icon.
        val image = when (type) {

            Type.Success -> {
                layout.styleClass.add("success-css")
                Image(
                    successIconPath
                )
            }

            Type.Confirmation -> {
                layout.styleClass.add("confirm-css")
                Image(
                    confirmIconPath
                )
            }

            Type.Error -> {
                layout.styleClass.add("error-css")
                Image(
                    errorIconPath
                )
            }

            Type.Information -> {
                layout.styleClass.add("info-css")
                Image(
                    infoIconPath
                )
            }
        }

        icon.image = image
        description.text = d
        closeButton.setOnAction { dialog.close() }
    }

    /**
     * Int.MAX_VALUE means append to the end; any other index inserts the button there, so index 0
     * puts it before the close button.
     */
    fun addActionWithFeedback(button: FeedbackButton, index: Int = Int.MAX_VALUE) {
        button.setPrefWidth(100.0)
        button.setMaxHeight(24.0)

        if (Int.MAX_VALUE == index) {
            layout.actions.add(button)
        } else {

            layout.actions.add(index, button)
        }
    }

    /**
     * Once this is called, the dialog can only be closed through added actions or close().
     */
    fun hideCloseButton() {
        layout.actions.remove(closeButton)
    }

    fun addAction(actionName: String, index: Int = Int.MAX_VALUE, action: () -> Unit) {
        val ba = JFXButton(actionName)
        ba.styleClass.add("primButton")

        // The action runs before closing, so if it throws, the dialog stays open.
        ba.setOnAction {
            action()
            dialog.close()
        }

        if (Int.MAX_VALUE == index) {
            layout.actions.add(ba)
        } else {

            layout.actions.add(index, ba)
        }
    }

    fun show() {
        // A lone close button becomes the primary action
        if (1 == layout.actions.size) {
            closeButton.styleClass.add("primButton")
        }

        // The dialog is displayed over the container passed to the constructor.
        dialog.show(container)
    }

    fun close() {
        dialog.close()
    }
}
