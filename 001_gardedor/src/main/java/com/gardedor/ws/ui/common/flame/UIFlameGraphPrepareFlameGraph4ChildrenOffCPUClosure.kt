/*
 * Orders flame nodes by off-CPU time (totalDuration minus totalCPU) from low to high, e.g. 30
 * before 35.
 */
package com.gardedor.ws.ui.common.flame

import com.gardedor.ws.fdbc.database.FlameNode

internal object UIFlameGraphPrepareFlameGraph4ChildrenOffCPUClosure : Comparator<FlameNode> {
    override fun compare(o1: FlameNode, o2: FlameNode): Int {
        return (o1.totalDuration - o1.totalCPU).compareTo(o2.totalDuration - o2.totalCPU)
    }
}
