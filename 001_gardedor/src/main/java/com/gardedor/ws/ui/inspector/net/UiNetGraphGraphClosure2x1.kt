package com.gardedor.ws.ui.inspector.net

// Hides the hovered point's labels once the pointer leaves the graph.
internal class UiNetGraphGraphClosure2x1(private val graph: UiNetGraph) : () -> Unit {

  override fun invoke() {
    graph.uiCurrentTime.isVisible = false
    graph.uiCurrentTotal.isVisible = false
    graph.uiInbound.isVisible = false
    graph.uiOutbound.isVisible = false
  }
}
