/*
 * Activates the view's profile and reports the outcome on the button: a non-null error string is
 * passed to setFailure, null calls setSuccess.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.ui.components.FeedbackButton

class DraftProfileViewOnDeployClickedClosure1x1(
        private val view: DraftProfileView,
        private val button: FeedbackButton
) : () -> Unit {
    override fun invoke() {
        view.profile.activate { exception: String? ->
            if (exception != null) button.setFailure(exception) else button.setSuccess()
        }
    }
}
