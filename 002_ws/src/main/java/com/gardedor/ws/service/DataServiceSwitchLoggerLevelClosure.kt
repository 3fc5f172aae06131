package com.gardedor.ws.service

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.server.ServerConnectionApi

internal class DataServiceSwitchLoggerLevelClosure(
    private val agent: WSAgent,
    private val level: AbstractLoggerLevel
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        runCatching { connection.switchAgentLoggerLevel(agent.connectionId, level) }.onFailure { severe(exception = it) }
    }
}
