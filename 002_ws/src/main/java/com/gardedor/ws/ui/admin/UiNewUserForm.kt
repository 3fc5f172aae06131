/*
 * Modal dialog that collects a username and password, checks them in a fixed order and asks the
 * service to create the user. The text entries are built with the object and placed into their
 * FXML boxes during initialize, so show() is meant to be called after construction. The dialog
 * closes as soon as the request is sent, and onAddUser runs only if the service reports the user
 * as created. A generated password can be shown and copied to the clipboard.
 */
package com.gardedor.ws.ui.admin

import com.gardedor.ws.extensions.copyToClipboard
import com.gardedor.ws.model.User
import com.gardedor.ws.service
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.TextEntry
import com.jfoenix.controls.JFXDialog
import java.security.SecureRandom
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.apache.commons.lang3.RandomStringUtils

/**
 * currentUsers is compared by exact string, so a name differing only in letter case passes the
 * duplicate check.
 */
class UiNewUserForm constructor(private val rootPane: StackPane,
                                private val currentUsers: Set<String>,
                                private val onAddUser: (User) -> Unit) : View("admin/NewUserForm") {
    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var cancelButton: Button
    @FXML private lateinit var acceptButton: Button
    @FXML private lateinit var uiRandomPassword: Label
    @FXML private lateinit var uiPasswordBox: VBox
    @FXML private lateinit var uiNameBox: VBox

    private val uiNameEntry = TextEntry("USERNAME")
    private val uiPasswordEntry = TextEntry("PASSWORD", type = TextEntry.EntryType.PasswordField)
    override val root: Parent by fxml()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER

        // Index 0 puts each entry above the children declared in the FXML.
        uiPasswordBox.children.add(0, uiPasswordEntry.ui)
        uiNameBox.children.add(0, uiNameEntry.ui)

        acceptButton.setOnAction {
            // Earlier messages are cleared, and the when stops at the first failing rule, so only
            // one error shows; a blank name with a short password reports only the name.
            uiPasswordEntry.clearError()
            uiNameEntry.clearError()

            when {
                uiNameEntry.entry.isBlank() -> {
                    uiNameEntry.displayError("Username is required.")
                }
                uiNameEntry.entry.contains("\\s".toRegex()) -> {
                    uiNameEntry.displayError("No white space allowed.")
                }

                uiPasswordEntry.entry.isBlank() -> {
                    uiPasswordEntry.displayError("Password is required.")
                }
                uiPasswordEntry.entry.length < 6 -> {
                    uiPasswordEntry.displayError("Password must have at least 6 chars.")
                }

                currentUsers.contains(uiNameEntry.entry) -> {
                    uiNameEntry.displayError("User already exists.")
                }

                else -> {
                    val user = User(uiNameEntry.entry)
                    // The dialog closes without waiting for this reply; the User built here is
                    // passed on only when created is true.
                    service.addNewUser(user, uiPasswordEntry.entry) { response, created ->
                        if (created) onAddUser(user)
                    }
                    dialog.close()
                }
            }
        }

        cancelButton.setOnAction {
            dialog.close()
        }
    }

    fun show() {
        dialog.show(rootPane)
    }

    @FXML fun generatePassword() {
        // alphanumeric password drawn from a cryptographically secure source
        val randomPassword = RandomStringUtils.random(10, 0, 0, true, true, null, SecureRandom())
        uiPasswordEntry.entry = randomPassword
        uiRandomPassword.isVisible = true
        // The label keeps the generated text so copyPassword can read it even if the entry is
        // edited later.
        uiRandomPassword.text = randomPassword
    }

    @FXML fun copyPassword() {
        // Copies the label text, which is whatever generatePassword last set there.
        copyToClipboard(uiRandomPassword.text)
    }
}
