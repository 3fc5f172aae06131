package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.server.ServerConnectionApi
import com.gardedor.ws.server.TopException
import com.gardedor.ws.types.DurationRange
import com.gardedor.ws.types.TimeRange

// Top exceptions of the application, or of the given agents only
internal class DataServicePullTopExceptionsClosure(
    private val agents: Set<ApplicationInstance.Id>?,
    private val application: Application,
    private val timeRange: TimeRange,
    private val durationRange: DurationRange,
    private val fromRootCalls: Boolean,
    private val list: MutableList<TopException>,
    private val callback: (ResponseResult, List<TopException>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        val onResult: (List<TopException>?, ResponseResult) -> Unit = { exceptions, r ->
            exceptions?.let { list.addAll(it) }
            callback(r, list)
        }
        if (agents.isNullOrEmpty()) {
            connection.findTopExceptions(application, timeRange, durationRange, fromRootCalls, onResult)
        } else {
            connection.findTopExceptions(application, agents, timeRange, durationRange, fromRootCalls, onResult)
        }
    }
}
