/*
 * Callable that forwards each invocation to the view's onSaveClicked, returning nothing.
 */
package com.gardedor.ws.ui.profiles

internal class DraftProfileViewOptionsPopupClosure2x1x3(private val view: DraftProfileView) : () -> Unit {

    override fun invoke() {
        view.onSaveClicked()
    }

}
