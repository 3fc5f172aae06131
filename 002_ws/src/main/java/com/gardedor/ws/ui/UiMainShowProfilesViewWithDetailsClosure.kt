/*
 * A (View) -> Unit callback that ignores its view and does nothing.
 */
package com.gardedor.ws.ui

object UiMainShowProfilesViewWithDetailsClosure : (View) -> Unit {
    override fun invoke(it: View) {}
}
