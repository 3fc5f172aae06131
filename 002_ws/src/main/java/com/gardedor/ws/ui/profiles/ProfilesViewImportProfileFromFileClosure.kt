/*
 * Handles the result of importing a profile from a file: a profile leads to a naming form, and
 * null leads to an error dialog.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.Application
import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.ui.common.showError

internal class ProfilesViewImportProfileFromFileClosure(private val view: ProfilesView) : (SuperProfile?) -> Unit {
    override fun invoke(sc: SuperProfile?) {
        if (sc != null) {
            val pane = view.rootStackPane
            // The form starts with the imported label; on submit, the name and application are
            // set, the profile is added and the root view is shown.
            UiNewProfileForm(pane, sc.label.get(), { name: String, app: Application? ->
                sc.label.set(name)
                sc.application.set(app)
                view.addProfileToView(sc)
                view.showRootView()
            })
                    .show()
        } else {
            val pane = view.rootStackPane
            showError(pane, "Import Profile", "Error occurred during import operation. See logs for details.")
        }
    }
}
