package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.server.Invocation
import com.gardedor.ws.server.ServerConnectionApi
import com.gardedor.ws.types.TimeRange

// Values of a key metric
internal class DataServicePullKVClosure(
    private val timeRange: TimeRange,
    private val application: Application,
    private val key: Symbol.Id,
    private val invocations: MutableList<Invocation>,
    private val callback: (ResponseResult, List<Invocation>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.findKVMetrics(timeRange, application, key) { values, r ->
            values?.let { invocations.addAll(it) }
            callback(r, invocations)
        }
    }
}
