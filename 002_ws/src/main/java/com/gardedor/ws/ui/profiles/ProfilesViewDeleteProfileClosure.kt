/*
 * Deletes a profile and, only on success, marks the button successful and removes the profile from
 * the registry and from the view.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.profilesRegistry
import com.gardedor.ws.ui.components.FeedbackButton

internal class ProfilesViewDeleteProfileClosure(private val sp: SuperProfile, private val confirmButton: FeedbackButton, private val view: ProfilesView) : () -> Unit {
    override fun invoke() {
        sp.delete { errorMessage: String? ->
            if (errorMessage == null) {
                confirmButton.setSuccess()
                profilesRegistry.remove(sp.profileInfo.id)
                view.profiles.remove(sp)
                // Clears the table selection once the deleted profile has left the list.
                view.uiProfiles.selectionModel.clearSelection()
            } else {
                confirmButton.setFailure(errorMessage)
            }
        }
    }
}
