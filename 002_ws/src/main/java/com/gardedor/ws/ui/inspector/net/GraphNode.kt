package com.gardedor.ws.ui.inspector.net

import com.gardedor.api.AgentId

class GraphNode(val label: String, val type: Type) {
  enum class Type(val radius: Double) {
    AGENT(20.0),
    UNKNOWN(10.0)
  }

  val peers = mutableListOf<Peer>()
  var agentId: AgentId? = null

  /**
   * Adds the given [peer] to this node.
   *
   * If a [peer] entry with the same [Peer.address] already exists, its [Peer.inbound] and
   * [Peer.outbound] counters get incremented by the respective counters of the given [peer].
   *
   * If no such entry exists, yet, the [peer] gets added as a new entry.
   *
   * @param peer the peer to add
   */
  fun addPeer(peer: Peer) {
    // Lookup uses Peer.equals, which compares address only, so differing counters still match.
    val current = peers.firstOrNull { it == peer }
    when (current) {
      null -> peers.add(peer)
      else -> {
        current.inbound += peer.inbound
        current.outbound += peer.outbound
      }
    }
  }
}
