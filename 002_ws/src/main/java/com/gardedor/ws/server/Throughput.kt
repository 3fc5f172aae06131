/*
 * Holds one timestamped sample; the inbound and outbound counts are mutable, but the timestamp is
 * not.
 */
package com.gardedor.ws.server

data class Throughput(val timestamp: Long, var inbound: Long, var outbound: Long)
