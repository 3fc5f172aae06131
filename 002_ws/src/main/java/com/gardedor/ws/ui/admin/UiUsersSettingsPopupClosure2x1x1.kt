/*
 * Opens a new-user form over the users view, given the current usernames, and appends each user it
 * returns on the JavaFX thread.
 */
package com.gardedor.ws.ui.admin

import javafx.application.Platform

internal class UiUsersSettingsPopupClosure2x1x1(private val uiUsers: UiUsers) : () -> Unit {
    override fun invoke() {
        UiNewUserForm(uiUsers.rootPane, uiUsers.users.map { it.username }.toSet()) { u ->
            Platform.runLater {
                uiUsers.users.add(u)
            }
        }.show()
    }
}
