/*
 * Callback that shows a UiPeerAliases view on the activity's stack pane each time it is invoked.
 */
package com.gardedor.ws.ui.inspector.net

internal class UiNetActivitySettingsPopupClosure2x1x1(private val activity: UiNetActivity) : () -> Unit {
  override fun invoke() {
    UiPeerAliases(activity.stackPane).show()
  }
}
