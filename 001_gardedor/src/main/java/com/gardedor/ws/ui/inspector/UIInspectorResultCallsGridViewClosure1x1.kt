/*
 * Switches the inspector's main area to the full calls grid view.
 */
package com.gardedor.ws.ui.inspector

internal class UIInspectorResultCallsGridViewClosure1x1(private val parent: UIInspectorResultCallsGridViewClosure) : () -> Unit {
  override fun invoke() {
    parent.inspector.setMainView(parent.inspector.callsGrid.root)
  }
}
