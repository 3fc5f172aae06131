package com.gardedor.ws.service

import com.gardedor.ws.model.ApplicationInstance.ConnectionId
import com.gardedor.ws.server.ServerConnectionApi

internal class DataServiceEnableHotMethodsClosure(
    private val agentId: ConnectionId,
    private val enable: Boolean
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        runCatching { connection.activateHotMethods(agentId, enable) }.onFailure { severe(exception = it) }
    }
}
