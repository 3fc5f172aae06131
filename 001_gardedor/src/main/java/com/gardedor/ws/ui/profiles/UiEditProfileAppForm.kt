/*
 * Dialog for choosing the application of the profile identified by profileId. The FXML-injected
 * fields are only usable after initialize, which wires the Save and Cancel buttons, so show must
 * come after it. Each opening refills the combo box, and Save runs a validator before the pressed
 * handler passes the chosen application to onNewApplication.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.profilesRegistry
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.getAvailableApplications
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.FeedbackButton
import com.jfoenix.controls.JFXComboBox
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import java.util.UUID
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.StackPane

class UiEditProfileAppForm(private val rootPane: StackPane, private val profileId: UUID, private val oldApp: Application?, private val onNewApplication: (newApp: Application) -> Unit): View("configurations/EditProfileAppForm") {
    override val root: Parent by fxml()

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var layout: JFXDialogLayout

    @FXML
    private lateinit var errorText : Label

    @FXML
    private lateinit var cancelButton: Button

    @FXML
    private lateinit var applications: JFXComboBox<Application>

    override fun initialize() {
        // The lambda given to the constructor closes the dialog; the validator below sets a
        // visible error and returns false on failure.
        with(FeedbackButton("Save") { dialog.close() }) {
            setOnValidate {
                val newApp = applications.selectionModel.selectedItem
                if (newApp == null) {
                    errorText.text = "Unable to assign the application. No application is selected."
                    errorText.isVisible = true
                    return@setOnValidate false
                }
                // The profile being edited is left out, so keeping its current application is not
                // reported as a clash.
                val others = profilesRegistry.values.filterNot { it.profileInfo.id == profileId }
                // Only other profiles whose hasActiveProfile is true block the choice; inactive
                // profiles may share the application.
                val isAnotherProfiledAssigned = others.any { it.profileInfo.application == newApp && it.hasActiveProfile.get() }
                if (isAnotherProfiledAssigned) {
                    errorText.text = "Unable to assign the application. The selected application is already assigned to another active profile."
                    errorText.isVisible = true
                    return@setOnValidate false
                }
                true
            }
            setOnPressed {
                // The validator rejects a null selection, so this handler expects a selected item.
                onNewApplication(applications.selectionModel.selectedItem)
                this.setSuccess()
            }
            layout.actions.add(this)
        }
        cancelButton.setOnAction { dialog.close() }
    }

    fun show() {
        // The list is rebuilt on each opening so it reflects getAvailableApplications at that
        // moment. selectFirst gives a default, which oldApp then replaces when one was supplied.
        dialog.setOnDialogOpened {
            applications.items.clear()
            applications.items.addAll(getAvailableApplications())
            applications.selectionModel.selectFirst()
            if (oldApp != null) applications.selectionModel.select(oldApp)
        }
        // The dialog is shown over rootPane, the stack pane passed to the constructor.
        dialog.show(rootPane)
    }
}
