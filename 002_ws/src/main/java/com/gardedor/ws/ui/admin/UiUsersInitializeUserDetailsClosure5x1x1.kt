/*
 * Passes a user reported as deleted on to the users view's deleteUser.
 */
package com.gardedor.ws.ui.admin

import com.gardedor.ws.model.User

internal class UiUsersInitializeUserDetailsClosure5x1x1(private val uiUsers: UiUsers) : (User) -> Unit {
    override fun invoke(deletedUser: User) {
        uiUsers.deleteUser(deletedUser)
    }
}
