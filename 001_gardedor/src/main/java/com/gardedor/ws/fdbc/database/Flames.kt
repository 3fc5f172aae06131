/*
 * Builds aggregated flame trees of FlameNode from recorded call trees. Calls that match under the
 * same parent (per equalsCall) merge into one node, whose counts, CPU time and duration
 * accumulate. A tree can be built from a single call in one pass, or started with openFlame and
 * then grown by handing further root calls to appendRootCall. A tree stored as a flat node list is
 * relinked through the list form of buildFlame.
 */
package com.gardedor.ws.fdbc.database

import com.gardedor.ws.service.severe

import java.util.HashMap

object Flames {

    /**
     * Counts only this call itself and does not walk its invokees; nested calls are merged in
     * later through appendRootCall.
     */
    fun openFlame(rc: Call) = FlameNode(rc).apply {
        incrementFillCount()
        if (rc.isExceptionThrown) incrementErrorsCount()
        increaseTotalCPU (rc.cpuTime)
        increaseTotalDuration (rc.duration)
    }

    fun appendRootCall(root: FlameNode, rc: RootCall) = root.flameAppend(rc)

    /**
     * Levels are assigned only after the whole tree has been merged, counting down from this
     * root's own level.
     */
    fun buildFlame(rc: Call) = FlameNode(rc).apply {
        incrementFillCount()
        if (rc.isExceptionThrown) incrementErrorsCount()
        increaseTotalCPU (rc.cpuTime)
        increaseTotalDuration (rc.duration)
        flame(rc)
        setLevels(this)
    }

    private fun setLevels(n: FlameNode) {
        n.children.forEach {
            it.level = n.level + 1
            setLevels(it)
        }
    }

    // Rebuilds the tree from a flat node list: node id 0 is the root, the others are linked by parentId.
    fun buildFlame(nodes: List<FlameNode>): FlameNode? {
        var root: FlameNode? = null
        val map = HashMap<Long, FlameNode>()
        nodes.forEach {
            if (0L == it.nodeId) root = it
            else if (map.put(it.nodeId, it) != null) {
                severe("Duplicate nodes found in the FlameNode set.")
                return null
            }
        }
        if (root == null) {
            severe("FlameNode set corrupted! No root node.")
            return null
        }
        map.values.forEach {
            // Parent id 0 resolves to the root, which is kept out of the map.
            val parent = if (it.parentId == 0L) root else map[it.parentId]
            if (it.parentId == it.nodeId || parent == null) {
                severe("FlameNode set corrupted! No parent node [pid=${it.parentId}].")
                return null
            }
            else {
                it.parent = parent
                parent.children.add(it)
            }
        }
        // The root's fill and empty counts gain the sums of its direct children, e.g. children
        // with fill counts 3 and 4 add 7.
        root!!.children.forEach {
            root!!.increaseFillCount(it.fillCount)
            root!!.increaseEmptyCount(it.emptyCount)
        }
        return root
    }

    private fun FlameNode.flameAppend(c: Call) {
        var nc: FlameNode? = null
        // Only the first matching child is taken, so equal calls fold into one node.
        children.forEach { if (nc == null && it equalsCall c) nc = it }
        if (nc == null) {
            nc = FlameNode(c).apply {
                this.parent = this@flameAppend
                this@flameAppend.children.add(this)
            }
        }
        // The level is set only while it is still zero, so an existing node keeps its level.
        if (nc!!.level == 0) {
            nc!!.level = level + 1
        }
        if (c.isExceptionThrown) nc!!.incrementErrorsCount()
        // A call with no invokees counts as empty, otherwise as filled, e.g. two merged calls that
        // both have invokees give a fill count of 2.
        if (c.invokees == null || c.invokees!!.isEmpty()) nc!!.incrementEmptyCount()
        else nc!!.incrementFillCount()
        c.invokees?.forEach { nc!!.flameAppend(it) }
        nc!!.increaseTotalCPU (c.cpuTime)
        nc!!.increaseTotalDuration (c.duration)
    }

    private fun FlameNode.flame(rc: Call) {
        val invokees = rc.invokees
        if (invokees == null || invokees.isEmpty()) return
        invokees.forEach { c ->
            var nc: FlameNode? = null
            // This is the same merge as flameAppend, but levels are left to setLevels.
            children.forEach { if (nc == null && it equalsCall c) nc = it }
            if (nc == null) {
                nc = FlameNode(c).apply {
                    this.parent = this@flame
                    this@flame.children.add(this)
                }
            }
            nc!!.increaseTotalCPU (c.cpuTime)
            nc!!.increaseTotalDuration (c.duration)
            if (c.isExceptionThrown) nc!!.incrementErrorsCount()
            if (c.invokees == null || c.invokees!!.isEmpty()) nc!!.incrementEmptyCount()
            else nc!!.incrementFillCount()
            nc!!.flame(c)
        }
    }
}
