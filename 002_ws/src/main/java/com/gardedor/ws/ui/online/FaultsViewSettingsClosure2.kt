/*
 * Each call builds a new UiOnlineSettings on the view's root pane.
 */
package com.gardedor.ws.ui.online

internal class FaultsViewSettingsClosure2(private val view: FaultsView): () -> UiOnlineSettings {
    override fun invoke() = UiOnlineSettings(view.rootPane)
}
