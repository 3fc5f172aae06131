/*
 * Wraps one flame node, copying its naming fields once at construction, and carries call, error
 * and CPU totals that start at zero plus a node list for callers to fill.
 */
package com.gardedor.ws.ui.calls.stage.flame

import com.gardedor.ws.model.FlameNode

class FlameNodeShare(val node: FlameNode) {
    var totalCalls = 0L
    var totalErrors = 0L
    var totalOffCPU = 0L
    var totalCPU = 0L
    val nodes = mutableListOf<FlameNode>()
    val name = node.nodeClass
    val methodName = node.nodeMethodName
    val id: String = node.getId()
    val methodPreviewName: String = node.methodPreviewName
    val className = node.nodeClass ?: node.nodeClassId.toString()

    /**
     * Hashing and equality use only id, so wrappers of nodes sharing an id count as one key in
     * sets and maps.
     */
    override fun hashCode() = id.hashCode()
    override fun equals(other: Any?): Boolean {
        if (other !is FlameNodeShare)
            return false

        if (other === this)
            return true

        return id == other.id
    }

}
