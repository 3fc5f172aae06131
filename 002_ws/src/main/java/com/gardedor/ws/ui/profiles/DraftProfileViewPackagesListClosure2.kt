/*
 * Factory that builds a UiPackages for the view's root pane and profile, passing any rules it
 * reports to addNewRules.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.ui.profiles.instrumentation.UiPackages

internal class DraftProfileViewPackagesListClosure2(private val view: DraftProfileView) : () -> UiPackages {

	override fun invoke() = UiPackages(view.rootStackPane, view.profile) { rules -> view.addNewRules(rules) }

}
