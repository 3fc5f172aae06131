/*
 * Opens a form over the view's root stack pane to rename a profile.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.SuperProfile

internal class ProfilesViewCreateActionsMenuClosure1x1(private val view: ProfilesView, private val sp: SuperProfile) : () -> Unit {
    override fun invoke() {
        val pane = view.rootStackPane
        val s = sp.label.get()
        // The form starts with the current label, and the entered name goes to update.
        UiEditProfileNameForm(pane, s,
                { name -> sp.update(name) }
        ).show()
    }
}
