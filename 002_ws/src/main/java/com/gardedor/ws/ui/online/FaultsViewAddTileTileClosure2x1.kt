/*
 * When invoked with no arguments, removes the view's tile stored under appName.
 */
package com.gardedor.ws.ui.online

internal class FaultsViewAddTileTileClosure2x1(private val view: FaultsView, private val appName: String): () -> Unit {
    override fun invoke() {
        view.removeTile(appName)
    }
}
