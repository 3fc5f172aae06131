/*
 * Callable that opens a UiHotMethods window over the profile's attached agents, handing the edited
 * rule and new rules back to the view's addOrEditRules.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.ui.profiles.instrumentation.UiHotMethods

internal class DraftProfileViewSetupExcludeMenuClosure4(private val view: DraftProfileView) : () -> Unit {

    override fun invoke() {
        UiHotMethods(view.profile.attachedAgents,
            view.rootStackPane) { editedRule, newRules -> view.addOrEditRules(editedRule, newRules) }.show()
    }

}
