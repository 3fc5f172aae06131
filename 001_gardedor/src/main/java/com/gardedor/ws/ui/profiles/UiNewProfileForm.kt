/*
 * Shows a dialog for creating a profile from a name and an optional application. `initialize`
 * wires the name entry and the accept and cancel buttons. `show` reloads the application choices
 * from `getAvailableApplications` each time before opening the dialog over `rootPane`. Accepting
 * calls `onAddProfile` and then closes the dialog, while a blank name keeps it open with an error.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.Application
import com.gardedor.ws.model.getAvailableApplications
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.TextEntry
import com.jfoenix.controls.JFXComboBox
import com.jfoenix.controls.JFXDialog
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UiNewProfileForm(
    private val rootPane: StackPane,
    private val profileName: String? = null,
    private val onAddProfile: (name: String, application: Application?) -> Unit
) : View("configurations/NewProfileForm") {

    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var cancelButton: Button
    @FXML private lateinit var acceptButton: Button
    @FXML private lateinit var nameBox: VBox
    @FXML private lateinit var applications: JFXComboBox<Application>

    private val nameEntry = TextEntry("NAME")
    override val root: Parent by fxml()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER
        nameEntry.setEntry(profileName)
        nameBox.children.add(nameEntry.ui)

        acceptButton.setOnAction {
            if (nameEntry.getEntry().isBlank()) {
                nameEntry.displayError("Name is required.")
                // Returning early skips both the callback and `dialog.close()`, so the user can
                // correct the name in place.
                return@setOnAction
            }
            // `selectedItem` is null when no application was picked, which is why the callback
            // takes `Application?`.
            onAddProfile(nameEntry.getEntry(), applications.selectionModel.selectedItem)
            dialog.close()
        }

        cancelButton.setOnAction { dialog.close() }
    }

    fun show() {
        // Clearing first stops repeated `show` calls from adding the same applications again.
        applications.items.clear()
        applications.items.addAll(getAvailableApplications())
        dialog.show(rootPane)
    }
}
