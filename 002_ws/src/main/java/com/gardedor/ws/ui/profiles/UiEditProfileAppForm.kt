/*
 * Provides a dialog for picking the application assigned to a profile. show() registers an open
 * handler that refills the combo box from availableApplications and preselects oldApp, or the
 * first entry if there is none. initialize() adds a Save FeedbackButton whose onValidate rejects
 * an empty selection or an application that another active profile in profilesRegistry already
 * holds. Its onPressed passes the selection to onNewApplication and calls setSuccess; the
 * onSuccessFeedback lambda closes the dialog.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.Application
import com.gardedor.ws.model.availableApplications
import com.gardedor.ws.profilesRegistry
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.FeedbackButton
import com.jfoenix.controls.JFXComboBox
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import java.util.UUID
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.StackPane
import javafx.fxml.FXML

/**
 * profileId identifies the profile being edited and is excluded from the conflict check; oldApp is
 * null when the profile has no application yet.
 */
class UiEditProfileAppForm(private val rootPane: StackPane, private val profileId: UUID, private val oldApp: Application?, private val onNewApplication: (Application) -> Unit) :
    View("configurations/EditProfileAppForm") {

    @FXML
    private lateinit var dialog: JFXDialog
    @FXML
    private lateinit var layout: JFXDialogLayout
    @FXML
    private lateinit var errorText: Label
    @FXML
    private lateinit var cancelButton: Button

    @FXML
    private lateinit var applications: JFXComboBox<Application>

    override val root: Parent by fxml()

    override fun initialize() {
        val applyButton = FeedbackButton("Save", onSuccessFeedback = {
            dialog.close()
        }).apply {
            // The label lets each early return give false from this lambda alone rather than
            // leaving initialize.
            onValidate = onValidate@{
                val newApp = applications.selectionModel.selectedItem
                if (newApp == null) {
                    errorText.text = "Unable to assign the application. No application is selected."
                    errorText.isVisible = true
                    return@onValidate false
                }
                // Excluding the edited profile lets it keep its own application; only profiles
                // whose hasActiveProfile is true count, so inactive profiles may share an
                // application.
                if (profilesRegistry.values.filterNot {
                        it.profileInfo.id == profileId
                    }.any { it.profileInfo.application == newApp && it.hasActiveProfile.get() }) {

                    // There is at least one other active profile with this application...
                    errorText.text =
                        "Unable to assign the application. The selected application is already assigned to another active profile."
                    errorText.isVisible = true
                    return@onValidate false
                }
                true
            }
            onPressed = {
                onNewApplication(applications.selectionModel.selectedItem)
                setSuccess()
            }
        }

        layout.actions.add(applyButton)

        cancelButton.setOnAction {
            dialog.close()
        }
    }

    fun show() {
        dialog.setOnDialogOpened {
            // Clearing first stops repeated openings of the same dialog from adding duplicate
            // entries.
            applications.items.clear()
            applications.items.addAll(availableApplications)
            applications.selectionModel.selectFirst()

            // This runs after selectFirst, so an existing application replaces the default first
            // selection.
            oldApp?.let {
                applications.selectionModel.select(it)
            }
        }

        dialog.show(rootPane)
    }
}
