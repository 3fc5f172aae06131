/*
 * Deactivates a profile and reports the outcome on a feedback button.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.ui.components.FeedbackButton

internal class ProfilesViewDeactivateProfileClosure(private val sp: SuperProfile, private val confirmButton: FeedbackButton) : () -> Unit {
    override fun invoke() {
        // A null error message counts as success; any other value is shown as the button's failure
        // text.
        sp.deactivate { errorMessage: String? ->
            if (errorMessage != null) confirmButton.setFailure(errorMessage)
            else confirmButton.setSuccess()
        }
    }
}
