package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.server.Invocation
import com.gardedor.ws.server.ServerConnectionApi
import com.gardedor.ws.types.DurationRange
import com.gardedor.ws.types.TimeRange

internal class DataServicePullExceptionOccurrencesClosure(
    private val applicationId: Application.Id,
    private val exceptionId: Symbol.Id,
    private val range: TimeRange,
    private val durRange: DurationRange,
    private val invocations: MutableList<Invocation>,
    private val callback: (ResponseResult, List<Invocation>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.findExceptionOccurrences(applicationId, exceptionId, range, durRange) { occurrences, r ->
            occurrences?.let { invocations.addAll(it) }
            callback(r, invocations)
        }
    }
}
