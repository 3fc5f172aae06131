/*
 * Peer address paired with mutable inbound and outbound counters.
 */
package com.gardedor.ws.ui.inspector.net

data class Peer(val address: String, var inbound: Long = 0, var outbound: Long = 0) {
  /**
   * Equality and hashCode use only the address, so lists match and merge peers by address and
   * ignore their counters.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is Peer) return false
    return address == other.address
  }

  override fun hashCode() = address.hashCode()
}
