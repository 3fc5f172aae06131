/*
 * Wraps ProfilesView.showActiveProfile, with a stored profile and callback, as a no-argument
 * function.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.ui.View

internal class ProfilesViewGetActiveProfileClosure(private val profile: SuperProfile, private val onProfileShown: (View) -> Unit) : () -> Unit {
    override fun invoke() = ProfilesView.showActiveProfile(profile, onProfileShown)
}
