package com.gardedor.ws.service

import com.gardedor.ws.model.ApplicationInstance.ConnectionId
import com.gardedor.ws.server.ServerConnectionApi

// An empty text when the agent gave no answer
internal class DataServicePullRecentLogClosure(
    private val agentId: ConnectionId,
    private val cback: (String) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.pullRecentLog(agentId) { text, _ -> cback(text ?: "") }
    }
}
