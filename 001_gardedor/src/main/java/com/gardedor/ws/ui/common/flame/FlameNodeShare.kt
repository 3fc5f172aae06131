/*
 * Wraps one FlameNode, copying its id and naming fields, and adds a node list and four counters
 * that callers fill in. Equality and hashing use only the id, so shares of different nodes with
 * the same id count as one element in a set or map key.
 */
package com.gardedor.ws.ui.common.flame

import com.gardedor.ws.fdbc.database.FlameNode
import com.gardedor.ws.misc.hexString

class FlameNodeShare(
  val node: FlameNode
) {

  val nodes = mutableListOf<FlameNode>()

  var totalCalls = 0L
  var totalErrors = 0L
  var totalOffCPU = 0L
  var totalCPU = 0L

  val name = node.nodeClass
  val methodName = node.nodeMethodName
  val id = node.id
  val methodPreviewName = node.methodPreviewName
  /**
   * Falls back to the hex of the class id when the node carries no class name.
   */
  val className = node.nodeClass ?: hexString(node.nodeClassId)


  override fun hashCode(): Int {
    return id.hashCode()
  }

  override fun equals(other: Any?): Boolean {
    if(other !is FlameNodeShare) {
      return false
    }

    if(other === this) {
      return true
    }

    return id == other.id
  }
}
