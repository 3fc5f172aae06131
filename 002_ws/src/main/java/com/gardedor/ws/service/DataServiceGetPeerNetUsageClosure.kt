package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.server.ServerConnectionApi
import com.gardedor.ws.server.Throughput
import com.gardedor.ws.types.TimeRange

// Throughput between a local and a remote address of the application
internal class DataServiceGetPeerNetUsageClosure(
    private val application: Application,
    private val timeRange: TimeRange,
    private val remoteAddress: String,
    private val localAddress: String,
    private val callback: (ResponseResult, List<Throughput>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.readPeerNetUsage(application.id, timeRange, remoteAddress, localAddress) { usage, r -> callback(r, usage ?: emptyList()) }
    }
}
