/*
 * Shows a modal dialog over rootPane where an admin enters and confirms a new password, or
 * generates a random one. Accepting validates the entries and, only when they pass, hands the
 * password to onPasswordChanged and closes; cancelling closes without calling it.
 */
package com.gardedor.ws.ui.admin

import com.gardedor.ws.extensions.copyToClipboard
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

class UiChangePasswordForm(private val rootPane: StackPane, private val onPasswordChanged:(String) -> Unit): View("admin/ChangePasswordForm") {
    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var cancelButton: Button
    @FXML private lateinit var acceptButton: Button
    @FXML private lateinit var uiRandomPassword: Label
    @FXML private lateinit var uiPasswordBox: VBox
    @FXML private lateinit var uiPassword2Box: VBox

    private val uiPasswordEntry = TextEntry("NEW PASSWORD", entryType = TextEntry.EntryType.PasswordField)
    private val uiPassword2Entry = TextEntry("CONFIRM PASSWORD", entryType = TextEntry.EntryType.PasswordField)

    override val root: Parent by fxml()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER
        // The first entry goes in front of uiPasswordBox's existing children; the confirm entry is
        // appended to the end of its box.
        uiPasswordBox.children.add(0, uiPasswordEntry.ui)
        uiPassword2Box.children.add(uiPassword2Entry.ui)

        acceptButton.setOnAction {
            // Errors from an earlier attempt are cleared so only the current failure shows.
            uiPasswordEntry.clearError()
            uiPassword2Entry.clearError()

            // The first true branch wins, so at most one error shows: "abc12" with a matching
            // confirm stops at the length rule.
            when(true) {
                uiPasswordEntry.entry.isBlank() -> uiPasswordEntry.displayError("Password is required.")
                uiPasswordEntry.entry.length < 6 -> uiPasswordEntry.displayError("Password must have at least 6 chars.")
                uiPasswordEntry.entry != uiPassword2Entry.entry -> uiPassword2Entry.displayError("Passwords mismatch")
                else -> {
                    onPasswordChanged(uiPasswordEntry.entry)
                    dialog.close()
                }
            }
        }
        cancelButton.setOnAction{ dialog.close() }
    }

    fun show(){
        dialog.show(rootPane)
    }

    @FXML
    fun generatePassword() {
        // Ten letters and digits drawn with SecureRandom; only the first entry is filled, so the
        // confirm entry must still match it before accept succeeds.
        val randomPassword = RandomStringUtils.random(10, 0, 0, true, true, null, SecureRandom())
        uiPasswordEntry.entry = randomPassword
        uiRandomPassword.isVisible = true
        uiRandomPassword.text = randomPassword
    }

    @FXML
    fun copyPassword() {
        uiRandomPassword.text.copyToClipboard()
    }
}
