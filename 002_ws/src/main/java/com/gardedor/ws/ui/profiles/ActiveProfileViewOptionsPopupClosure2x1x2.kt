/*
 * Forwards the popup's clone choice to the view's onClone handler.
 */
package com.gardedor.ws.ui.profiles

/** On clone profile. */
internal class ActiveProfileViewOptionsPopupClosure2x1x2(
        private val view: ActiveProfileView
) : () -> Unit {
    override fun invoke() = view.onClone()
}
