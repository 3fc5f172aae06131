/*
 * Opens a form to change a profile's application, seeded with the profile's id and current
 * application.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.Application
import com.gardedor.ws.model.SuperProfile

internal class ProfilesViewCreateActionsMenuClosure1x2(private val view: ProfilesView, private val sp: SuperProfile) : () -> Unit {
    override fun invoke() {
        val pane = view.rootStackPane
        // Update is called only if the chosen application differs from the current one.
        UiEditProfileAppForm(pane, sp.profileInfo.id, sp.application.get(),
                { app: Application ->
                    if (app != sp.application.get()) sp.update(app)
                }
        ).show()
    }
}
