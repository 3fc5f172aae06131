/*
 * Deferred action that opens the details view for one profile, passing the active flag and
 * forwarding the given callback to showProfileDetailsView.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.ui.View

/**
 * Show profile details function
 */
internal class ProfilesViewShowProfileDetailsClosure2(
    private val active: Boolean,
    private val profile: SuperProfile,
    private val view: ProfilesView,
    private val onProfileShown: (View) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Show details
        view.showProfileDetailsView(active, profile, onProfileShown)
    }
}
