/*
 * Forwards the call to the view's onExport callback, read when invoked.
 */
package com.gardedor.ws.ui.profiles

class DraftProfileViewOptionsPopupClosure2x1x2(private val view: DraftProfileView) : () -> Unit {
    override fun invoke() {
        view.onExport.invoke()
    }
}
