package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.server.ServerConnectionApi
import com.gardedor.ws.types.TimeRange

// Stack traces of an exception with the time they reach; time 0 when there are none
internal class DataServiceGetExceptionStackTracesClosure(
    private val application: Application,
    private val exceptionId: Symbol.Id,
    private val timeRange: TimeRange,
    private val callback: (ResponseResult, Pair<Long, List<String>>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.getExceptionStackTraces(application.id, exceptionId, timeRange) { traces, r ->
            callback(r, traces ?: Pair(0L, emptyList()))
        }
    }
}
