package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.EntryPoint
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.server.ServerConnectionApi
import com.gardedor.ws.types.TimeRange

// Entry points in which the exception occurred
internal class DataServicePullAffectedEntryPointsClosure(
    private val application: Application,
    private val exceptionId: Symbol.Id,
    private val timeRange: TimeRange,
    private val result: MutableList<EntryPoint>,
    private val callback: (ResponseResult, List<EntryPoint>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.findEntryPointsByException(application.id, exceptionId, timeRange) { entryPoints, r ->
            entryPoints?.let { result.addAll(it) }
            callback(r, result)
        }
    }
}
