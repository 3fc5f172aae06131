/*
 * Shows the view's existing settings component instead of building a new one.
 */
package com.gardedor.ws.ui.online

internal class FaultsViewSettingsPopupClosure2x1x2(private val view: FaultsView) : () -> Unit {
    override fun invoke() {
        view.settings.show()
    }
}
