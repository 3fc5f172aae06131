/*
 * Applies a chosen name and optional application to a profile, adds it to the profile view,
 * returns to the root view and opens its details.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.Application
import com.gardedor.ws.model.SuperProfile

internal class ProfilesViewCloneActionClosure(private val sc: SuperProfile, private val view: ProfilesView) : (String, Application?) -> Unit {
    override fun invoke(name: String, app: Application?) {
        sc.label.set(name)
        sc.application.set(app)
        view.addProfileToView(sc)
        view.showRootView()
        view.showProfileDetails(sc, false)
    }
}
