package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.SuperProfile

/**
 * New profile action function
 */
internal class ProfilesViewSettingsPopupClosure2x1x1(
    private val view: ProfilesView
) : () -> Unit {
    /**
     * Each call opens a new form over the root stack pane.
     */
    override fun invoke() {
        // Display new profile form; a submitted profile is added to the view
        UiNewProfileForm(view.rootStackPane) { name, app ->
            val sc = SuperProfile(label = name, app = app)
            view.addProfileToView(sc)
        }.show()
    }
}
