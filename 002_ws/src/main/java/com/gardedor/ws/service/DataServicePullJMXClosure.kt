package com.gardedor.ws.service

import com.gardedor.ws.model.ApplicationInstance.ConnectionId
import com.gardedor.ws.server.ServerConnectionApi

import javafx.application.Platform

// The agent's MBean object names, handed over on the FX thread
internal class DataServicePullJMXClosure(
    private val agentId: ConnectionId,
    private val cback: (List<String>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.pullJMXBeans(agentId) { names, _ ->
            Platform.runLater { cback(names ?: emptyList()) }
        }
    }
}
