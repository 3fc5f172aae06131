/*
 * Click handler for one flame node that passes the node and the click's y coordinate to the
 * graph's onNodeClick.
 */
package com.gardedor.ws.ui.calls.stage.flame

import com.gardedor.ws.model.FlameNode

internal class UiFlameGraphPrepareFlameGraph4ChildrenCPUFrClosure(
  private val graph: UiFlameGraph,
  private val node: FlameNode
) : (Double) -> Unit
{
  override fun invoke(y: Double) {
    graph.onNodeClick(node, y)
  }
}
