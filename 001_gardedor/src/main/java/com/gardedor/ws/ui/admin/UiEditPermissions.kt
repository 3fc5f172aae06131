/*
 * Shows a dialog for editing a user's permissions, with an admin checkbox above one checkbox and
 * description for each other permission. Checkbox handlers and a listener on the admin box keep
 * grantedPermissions in step with the screen. Accepting combines that set into a new User with the
 * same username and unchanged banned applications, passes it to onUserUpdate and closes the
 * dialog. While admin is ticked, the other checkboxes are disabled but keep their ticks.
 */
package com.gardedor.ws.ui.admin

import com.gardedor.ws.model.User
import com.gardedor.ws.model.User.Permission.ADMIN
import com.gardedor.ws.model.combinedPermissions
import com.gardedor.ws.ui.View
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UiEditPermissions(private val rootPane: StackPane, val user: User, val onUserUpdate: (User) -> Unit) : View("admin/EditPermissions") {
    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var layout: JFXDialogLayout
    @FXML private lateinit var adminPermission: CheckBox
    @FXML private lateinit var acceptButton: Button
    @FXML private lateinit var cancelButton: Button
    @FXML private lateinit var permissionsBox: VBox

    private val grantedPermissions = LinkedHashSet<User.Permission>()

    override val root: Parent by fxml()

    override fun initialize() {
        layout.prefHeightProperty().bind(rootPane.heightProperty().multiply(0.7))
        layout.prefWidthProperty().bind(rootPane.widthProperty().multiply(0.6))
        // This binding greys out every per-permission checkbox while admin is ticked, and their
        // selections still count if admin is later cleared.
        permissionsBox.disableProperty().bind(adminPermission.selectedProperty())

        // The set is seeded from the user so it matches the initial ticks before any handler
        // fires.
        grantedPermissions.addAll(user.allPermissions)
        adminPermission.isSelected = user.hasPermission(ADMIN)

        adminPermission.selectedProperty().addListener { _, _, newValue ->
            if (newValue)
                grantedPermissions.add(ADMIN)
            else
                grantedPermissions.remove(ADMIN)
        }

        // ADMIN has its own checkbox from the FXML, so it is left out of the generated list.
        User.Permission.values().filterNot { it == ADMIN }.forEach { p ->
            val desc = Label().apply {
                styleClass.add("description-text")
                isWrapText = true
                minHeight = 30.0
                alignment = Pos.TOP_LEFT

                // An unbounded max height plus ALWAYS grow lets a wrapped description take as many
                // lines as it needs, and the 30px left inset lines it up under the checkbox text.
                maxHeight = Double.MAX_VALUE
                VBox.setVgrow(this, Priority.ALWAYS)

                padding = Insets(0.0, 0.0, 0.0, 30.0)
            }

            val cb = CheckBox(p.shortDescription).apply {
                style = "-fx-font-size: 16px; -fx-font-family: 'Asap Medium';"
                isSelected = user.hasPermission(p)
                setOnAction {
                    if (isSelected) grantedPermissions.add(p)
                    else grantedPermissions.remove(p)
                }
            }

            desc.text = p.description
            val vb = VBox().apply {
                spacing = 3.0
                children.addAll(cb, desc)
            }
            permissionsBox.children.add(vb)
        }

        acceptButton.setOnAction {
            if (adminPermission.isSelected)
                // With admin ticked, every permission, ADMIN included, is added on accept. With
                // admin clear, the set holds just what the boxes show.
                grantedPermissions.addAll(User.Permission.values()) // admin is only on top of all permissions
            val combined = combinedPermissions(grantedPermissions)
            val updatedUser = User(user.username, permissions = combined)
            updatedUser.bannedApplications.addAll(user.bannedApplications)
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
