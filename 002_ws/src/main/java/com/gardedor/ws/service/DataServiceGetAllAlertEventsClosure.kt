package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.FaultEvent
import com.gardedor.ws.server.ServerConnectionApi

internal class DataServiceGetAllAlertEventsClosure(
    private val appId: Application.Id,
    private val callback: (ResponseResult, List<FaultEvent>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.readFaultEvents(appId) { events, r -> callback(r, events ?: emptyList()) }
    }
}
