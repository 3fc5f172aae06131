/*
 * Reads a short-counted list of agent ids keyed by id, then a short-counted list of activity
 * entries. Each entry holds an agent id and its short-counted socket links.
 */
package com.gardedor.ws.server

import com.gardedor.api.AgentId
import com.gardedor.common.SocketLink
import com.gardedor.ws.extensions.readAgentId
import com.gardedor.ws.extensions.readSocketLink
import java.nio.ByteBuffer

internal object ServerConnectionGetNetActivitySummaryClosure : (ByteBuffer) -> Map<AgentId, List<SocketLink>> {

    override fun invoke(it: ByteBuffer): Map<AgentId, List<SocketLink>> {
        val agentsCount = it.short.toInt()
        val agentsMap = (0 until agentsCount).map { _ ->
                val a = it.readAgentId()
                a.id to a
            }.toMap()

        val result = mutableMapOf<AgentId, List<SocketLink>>()
        val activityCount = it.short.toInt()
        for(i in 0 until  activityCount) {
            val agentId = it.long
            val linksCount = it.short.toInt()
            // Links are read even for unknown agents so that later entries stay aligned. Such
            // entries are then omitted from the result, and a repeated agent id keeps its last
            // links.
            val links = (0 until linksCount).map { _ ->
                it.readSocketLink()
            }

            agentsMap[agentId]?.let {
                result[it] = links
            }
        }

        return result
    }
}
