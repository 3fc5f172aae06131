package com.gardedor.ws.service

import com.gardedor.ws.model.ApplicationInstance.ConnectionId
import com.gardedor.ws.model.HotMethodsResult
import com.gardedor.ws.server.ServerConnectionApi

internal class DataServicePullHotMethodsClosure(
    private val agentId: ConnectionId,
    private val cback: (HotMethodsResult) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.pullHotMethods(agentId) { result, _ ->
            if (result != null) cback(result)
        }
    }
}
