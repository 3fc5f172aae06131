/*
 * Clone action for one profile, passing its draft and its label as read when the action runs.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.SuperProfile

internal class ProfilesViewShowProfileDetailsShowViewUiActiveClosure2(
    private val view: ProfilesView,
    private val profile: SuperProfile
) : () -> Unit {
    override fun invoke() {
        view.cloneAction(profile.draft, profile.label.get())
    }
}
