/*
 * Saves the view's profile and reports the outcome on the confirm button: null calls setSuccess,
 * any error string is passed to setFailure.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.ui.components.FeedbackButton

class DraftProfileViewOnSaveClickedClosure1x1(
        private val view: DraftProfileView,
        private val confirmButton: FeedbackButton
) : () -> Unit {
    override fun invoke() {
        view.profile.save { exception: String? -> if (exception == null) confirmButton.setSuccess() else confirmButton.setFailure(exception) }
    }
}
