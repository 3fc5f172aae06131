/*
 * Accepts a view and ignores it, for callers needing a do-nothing callback.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.ui.View

/**
 * Show details no-op
 */
internal object ProfilesViewShowProfileDetailsClosure : (View) -> Unit {
    override fun invoke(view: View) {}
}
