/*
 * Decodes a net activity summary into a map from agent to its socket links, kept in reading order.
 * The buffer holds a short-counted list of agents, then a short-counted list of groups. Each group
 * is a raw long agent id followed by a short-counted list of socket links.
 */
package com.gardedor.ws.server

import com.gardedor.api.AgentId
import com.gardedor.common.SocketLink
import com.gardedor.ws.extensions.readAgentId
import com.gardedor.ws.extensions.readSocketLink
import java.nio.ByteBuffer

internal object ServerConnectionGetNetActivitySummaryClosure : (ByteBuffer) -> Map<AgentId, List<SocketLink>> {
    override fun invoke(buffer: ByteBuffer): Map<AgentId, List<SocketLink>> {
        val agentsCount = buffer.short.toInt()
        // Indexes the header agents by their raw id so the activity groups, which carry only that
        // id, can be matched back. A repeated id keeps the last agent read.
        val agentsMap = (0 until agentsCount).associate {
            val a = buffer.readAgentId()
            a.id to a
        }
        val result = linkedMapOf<AgentId, List<SocketLink>>()
        val activityCount =  buffer.short.toInt()
        for(i in 0 until activityCount){
            val agentId = buffer.long
            val linksCount = buffer.short.toInt()
            val links = (0 until linksCount).map { buffer.readSocketLink() }
            // links of agents missing from the header are read but dropped
            result[agentsMap[agentId]?:continue] = links
        }
        return result
    }
}
