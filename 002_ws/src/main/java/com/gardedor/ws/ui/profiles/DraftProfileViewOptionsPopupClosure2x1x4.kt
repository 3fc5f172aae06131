/*
 * Callable that forwards each invocation to the view's onDeployClicked, returning nothing.
 */
package com.gardedor.ws.ui.profiles

internal class DraftProfileViewOptionsPopupClosure2x1x4(private val view: DraftProfileView) : () -> Unit {

    override fun invoke() {
        view.onDeployClicked()
    }

}
