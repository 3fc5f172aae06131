package com.gardedor.ws.service

import com.gardedor.api.AgentId
import com.gardedor.common.SocketLink
import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.server.ServerConnectionApi
import com.gardedor.ws.types.TimeRange

// Network links of each agent of the application
internal class DataServiceGetNetActivityClosure(
    private val application: Application,
    private val timeRange: TimeRange,
    private val callback: (ResponseResult, Map<AgentId, List<SocketLink>>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.getNetActivitySummary(application, timeRange) { links, r ->
            callback(r ?: ResponseResult.ERROR, links ?: emptyMap())
        }
    }
}
