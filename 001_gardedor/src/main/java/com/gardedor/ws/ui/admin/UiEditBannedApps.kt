/*
 * Shows a dialog where an admin ticks the applications a user is banned from, then hands the
 * caller a rebuilt user. The checkboxes created in initialize edit the bannedApps set. Accepting
 * builds a new User with the same username, permissions recombined from the current user and the
 * chosen application ids, then passes it to onUserUpdate and closes the dialog. The passed-in user
 * is only read.
 */
package com.gardedor.ws.ui.admin

import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.User
import com.gardedor.ws.model.combinedPermissions
import com.gardedor.ws.ui.View
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UiEditBannedApps(private val rootPane: StackPane, val user: User, val onUserUpdate: (User) -> Unit) : View("admin/EditBannedApps") {
    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var layout: JFXDialogLayout
    @FXML private lateinit var acceptButton: Button
    @FXML private lateinit var cancelButton: Button
    @FXML private lateinit var permissionsBox: VBox

    /**
     * Working selection, seeded from the user and edited by the checkbox handlers. Its insertion
     * order decides the order of ids written on accept.
     */
    private val bannedApps = LinkedHashSet<Application>()

    override val root: Parent by fxml()

    override fun initialize() {
        layout.prefHeightProperty().bind(rootPane.heightProperty().multiply(0.7))
        layout.prefWidthProperty().bind(rootPane.widthProperty().multiply(0.6))

        // Ids with no entry in APPLICATIONS are dropped here, so they get no checkbox and are
        // absent from the user built on accept.
        bannedApps.addAll(user.bannedApplications.mapNotNull { APPLICATIONS[it] })

        APPLICATIONS.values.sortedBy(Application::name).forEach { p ->
            val cb = CheckBox(p.name).apply {
                style = "-fx-font-size: 16px; -fx-font-family: 'Asap Medium';"
                isSelected = user.bannedApplications.contains(p.id)
                setOnAction {
                    if (isSelected) bannedApps.add(p)
                    else bannedApps.remove(p)
                }
            }
            permissionsBox.children.add(cb)
        }

        acceptButton.setOnAction {
            val combined = combinedPermissions(user.allPermissions.toSet())
            val updatedUser = User(user.username, permissions = combined)
            updatedUser.bannedApplications.addAll(bannedApps.map { it.id })
            onUserUpdate(updatedUser)
            dialog.close()
        }

        cancelButton.setOnAction { dialog.close() }
    }

    fun show() {
        Platform.runLater {
            dialog.show(rootPane)
        }
    }
}
