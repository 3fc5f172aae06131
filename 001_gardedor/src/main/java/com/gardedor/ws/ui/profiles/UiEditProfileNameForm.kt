/*
 * Shows a dialog for renaming a profile, with the entry prefilled with the current name.
 * `initialize` puts a `TextEntry` into `nameBox` and adds a `FeedbackButton` to the layout's
 * actions. The button's validate hook rejects a blank name, and its press hook hands the entered
 * text to `onNewName`. `show` then opens the dialog over `rootPane`.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.FeedbackButton
import com.gardedor.ws.ui.components.TextEntry
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UiEditProfileNameForm(
    private val rootPane: StackPane,
    private val oldName: String,
    private val onNewName: (name: String) -> Unit
) : View("configurations/EditProfileNameForm") {

    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var layout: JFXDialogLayout
    @FXML private lateinit var cancelButton: Button
    @FXML private lateinit var nameBox: VBox

    private val nameEntry = TextEntry("NAME")

    override val root: Parent by fxml()

    override fun initialize() {
        nameBox.children.add(nameEntry.ui)
        nameEntry.setEntry(oldName)

        val saveButton = FeedbackButton("Save", action = { dialog.close() }).apply {
            setOnValidate {
                // `isBlank` also catches whitespace-only input such as "   ". In that case an
                // error is shown and validation returns false.
                if (nameEntry.getEntry().isBlank()) {
                    nameEntry.displayError("Name is required.")
                    false
                } else true
            }
            setOnPressed {
                onNewName(nameEntry.getEntry())
                setSuccess()
            }
        }

        layout.actions.add(saveButton)

        cancelButton.setOnAction { dialog.close() }
    }

    fun show() { dialog.show(rootPane) }
}
