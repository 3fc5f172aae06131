package com.gardedor.ws.service

import com.gardedor.common.ClassLoaderInstrumentStatus
import com.gardedor.ws.model.ApplicationInstance.ConnectionId
import com.gardedor.ws.server.ServerConnectionApi

internal class DataServicePullAgentClassLoadersClosure(
    private val agentId: ConnectionId,
    private val cback: (Map<String, ClassLoaderInstrumentStatus>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.pullAgentClassloaders(agentId) { loaders, _ -> cback(loaders ?: emptyMap()) }
    }
}
