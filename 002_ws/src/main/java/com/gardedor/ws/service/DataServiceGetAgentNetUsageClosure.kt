package com.gardedor.ws.service

import com.gardedor.api.AgentId
import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.server.ServerConnectionApi
import com.gardedor.ws.server.Throughput
import com.gardedor.ws.types.TimeRange

// Throughput between an agent and a peer
internal class DataServiceGetAgentNetUsageClosure(
    private val peerAddress: String,
    private val timeRange: TimeRange,
    private val agentId: AgentId,
    private val callback: (ResponseResult, List<Throughput>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.readAgentNetUsage(peerAddress, timeRange, agentId) { usage, r -> callback(r, usage ?: emptyList()) }
    }
}
