/*
 * Each call opens a new exception aliases window over the view's root pane.
 */
package com.gardedor.ws.ui.online

internal class FaultsViewSettingsPopupClosure2x1x1(private val view: FaultsView) : () -> Unit {
    override fun invoke() {
        ExceptionAliasesView(view.rootPane).show()
    }
}
