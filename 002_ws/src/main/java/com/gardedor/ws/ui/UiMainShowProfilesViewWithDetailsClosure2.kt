/*
 * Queues showing a profile's details on the JavaFX application thread with Platform.runLater,
 * passing the active flag and a callback for the shown View.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.ui.profiles.ProfilesView
import javafx.application.Platform

class UiMainShowProfilesViewWithDetailsClosure2(
        private val uiProfiles: ProfilesView,
        private val profile: SuperProfile,
        private val isActive: Boolean,
        private val onProfileShown: (View) -> Unit
) : () -> Unit {

    override fun invoke() {
        // The queued lambda captures these locals rather than this.
        val uiProfiles = this.uiProfiles
        val profile = this.profile
        val isActive = this.isActive
        val onProfileShown = this.onProfileShown
        Platform.runLater { uiProfiles.showProfileDetails(profile, isActive, onProfileShown) }
    }

}
