package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.server.IndexSection
import com.gardedor.ws.server.ServerConnectionApi
import com.gardedor.ws.types.TimeRange

import java.util.concurrent.atomic.AtomicReference

// Index sections of the time range with the count of agents
internal class DataServicePullIndexClosure(
    private val application: Application,
    private val timeRange: TimeRange,
    private val sectionsCnt: Int,
    private val callback: (ResponseResult, Pair<Int, List<IndexSection>>) -> Unit,
    private val agentsCnt: AtomicReference<Int?>,
    private val indices: MutableList<IndexSection>
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.getIndex(application, timeRange, sectionsCnt) { index, r ->
            if (index != null) {
                agentsCnt.set(index.first)
                indices.addAll(index.second)
            }
            callback(r, Pair(agentsCnt.get() ?: 0, indices))
        }
    }
}
