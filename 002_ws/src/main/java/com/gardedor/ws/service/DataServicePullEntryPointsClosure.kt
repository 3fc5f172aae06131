package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.EntryPoint
import com.gardedor.ws.server.ServerConnectionApi
import com.gardedor.ws.types.DurationRange
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.types.TimeRange

internal class DataServicePullEntryPointsClosure(
    private val application: Application,
    private val agents: Set<ApplicationInstance.Id>?,
    private val timeRange: TimeRange,
    private val durationRange: DurationRange,
    private val params: ParameterCondition?,
    private val deepSearch: Boolean,
    private val result: MutableList<EntryPoint>,
    private val callback: (ResponseResult, List<EntryPoint>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.findEntryPoints(application, agents, timeRange, durationRange, params, deepSearch) { entryPoints, r ->
            entryPoints?.let { result.addAll(it) }
            callback(r, result)
        }
    }
}
