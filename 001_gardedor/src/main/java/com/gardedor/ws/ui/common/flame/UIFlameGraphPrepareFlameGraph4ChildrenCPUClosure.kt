package com.gardedor.ws.ui.common.flame

import com.gardedor.ws.fdbc.database.FlameNode

/**
 * Orders flame nodes by totalCPU from high to low, because o2 is compared against o1.
 */
internal object UIFlameGraphPrepareFlameGraph4ChildrenCPUClosure : Comparator<FlameNode> {
    override fun compare(o1: FlameNode, o2: FlameNode) =
        o2.totalCPU.compareTo(o1.totalCPU)
}
