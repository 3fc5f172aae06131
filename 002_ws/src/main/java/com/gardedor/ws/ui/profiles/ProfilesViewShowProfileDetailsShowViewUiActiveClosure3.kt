/*
 * Refresh action for one profile that asks the view to show its details again with the flag set to
 * false.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.SuperProfile

internal class ProfilesViewShowProfileDetailsShowViewUiActiveClosure3(
    private val view: ProfilesView,
    private val profile: SuperProfile
) : () -> Unit {
    override fun invoke() {
        // Update view
        view.showProfileDetails(profile, false)
    }
}
