package com.gardedor.ws.fdbc

/**
 * AgentLoad instance
 * agent load performance information
 *
 */
data class AgentLoad(val agentId: Long,
                     val timestamp: Long,
                     var load: Long = 0, // Total cpu load integral value since start measuring.
                     var eload: Long = 0,// Exception cpu load integral value since start measuring.
                     var threads: Long = 0)
