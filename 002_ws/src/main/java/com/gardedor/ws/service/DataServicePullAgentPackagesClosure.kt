package com.gardedor.ws.service

import com.gardedor.ws.model.ApplicationInstance.ConnectionId
import com.gardedor.ws.server.ServerConnectionApi

// An empty text when the agent gave no answer
internal class DataServicePullAgentPackagesClosure(
    private val agent: ConnectionId,
    private val cback: (String) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.pullAgentPackages(agent) { packages, _ -> cback(packages ?: "") }
    }
}
