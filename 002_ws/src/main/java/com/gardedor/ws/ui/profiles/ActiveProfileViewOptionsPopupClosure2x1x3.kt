/*
 * Forwards the popup's export choice to the view's onExport handler.
 */
package com.gardedor.ws.ui.profiles

/** On export profile. */
internal class ActiveProfileViewOptionsPopupClosure2x1x3(
        private val view: ActiveProfileView
) : () -> Unit {
    override fun invoke() = view.onExport()
}
