/*
 * Forwards the popup's edit choice to the view's onEdit handler.
 */
package com.gardedor.ws.ui.profiles

/** On edit profile. */
internal class ActiveProfileViewOptionsPopupClosure2x1x1(
        private val view: ActiveProfileView
) : () -> Unit {
    override fun invoke() = view.onEdit()
}
