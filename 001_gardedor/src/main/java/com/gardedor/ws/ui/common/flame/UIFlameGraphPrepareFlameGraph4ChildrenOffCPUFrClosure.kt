/*
 * Ties one flame node to a graph callback, so that calling it with y runs graph.onNodeClick(node,
 * y).
 */
package com.gardedor.ws.ui.common.flame

import com.gardedor.ws.fdbc.database.FlameNode

internal class UIFlameGraphPrepareFlameGraph4ChildrenOffCPUFrClosure internal constructor(
    private val graph: UIFlameGraph,
    private val cn: FlameNode
) : (Double) -> Unit {
    override fun invoke(y: Double) =
        graph.onNodeClick(cn, y)
}
