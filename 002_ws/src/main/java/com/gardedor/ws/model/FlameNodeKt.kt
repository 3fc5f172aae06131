/*
 * Turns one Call tree into a FlameNode tree in which sibling calls with the same class and method
 * ids merge into one node. buildFlame counts the root as filled, walks the invokees depth-first
 * through flame to add up CPU time, duration, errors and empty or filled counts, and then sets
 * levels.
 */
@file:JvmName("FlameNodeKt")

package com.gardedor.ws.model

fun buildFlame(rc: Call): FlameNode {
    val root = FlameNode(rc)

    // The root is counted as filled even when it has no invokees, unlike its descendants.
    root.incrementFillCount()
    if (rc.isExceptionThrown) {
        root.incrementErrorsCount()
    }
    root.increaseTotalCPU(rc.cpuTime)
    root.increaseTotalDuration(rc.duration)

    flame(rc, root)

    // This must run after flame, because levels follow only the children lists that flame builds.
    setLevels(root)

    return root
}

private fun setLevels(n: FlameNode) {
    for (cn in n.children) {
        cn.level = n.level + 1
        setLevels(cn)
    }
}

private fun flame(rc: Call, n: FlameNode) {
    val invokees = rc.invokees ?: return

    if (invokees.isEmpty()) {
        return
    }

    // Merging happens only among one parent's children. For example, invokees [A, B, A] give two
    // children, and A's sub-calls from both calls merge beneath one node.
    for (c in invokees) {
        var nc: FlameNode? = null
        for (child in n.children) {
            if (child.equalsCall(c)) {
                nc = child
                break
            }
        }

        if (nc == null) {
            nc = FlameNode(c)
            nc.parent = n
            n.children.add(nc)
        }

        nc.increaseTotalCPU(c.cpuTime)
        nc.increaseTotalDuration(c.duration)
        if (c.isExceptionThrown) {
            nc.incrementErrorsCount()
        }

        // Calls without invokees count as empty, the others as filled
        if (c.invokees?.isEmpty() ?: true) {
            nc.incrementEmptyCount()
        } else {
            nc.incrementFillCount()
        }

        flame(c, nc)
    }
}
