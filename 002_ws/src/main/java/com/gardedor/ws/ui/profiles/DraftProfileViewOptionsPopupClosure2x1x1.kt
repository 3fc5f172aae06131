/*
 * Forwards the call to the view's onClone callback, read when invoked.
 */
package com.gardedor.ws.ui.profiles

class DraftProfileViewOptionsPopupClosure2x1x1(private val view: DraftProfileView) : () -> Unit {
    override fun invoke() {
        view.onClone.invoke()
    }
}
