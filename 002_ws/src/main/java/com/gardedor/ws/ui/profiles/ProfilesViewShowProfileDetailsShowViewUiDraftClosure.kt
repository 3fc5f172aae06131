/*
 * Export action for one profile in draft mode; the view exports the profile's draft.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.SuperProfile

internal class ProfilesViewShowProfileDetailsShowViewUiDraftClosure(
    private val view: ProfilesView,
    private val profile: SuperProfile
) : () -> Unit {
    override fun invoke() {
        view.exportAction(profile.draft)
    }
}
