package com.gardedor.ws.service

import com.gardedor.common.ThreadDump
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.server.ServerConnectionApi

import javafx.application.Platform

// The agent's thread dump, handed over on the FX thread
internal class DataServiceDumpThreadsDataClosure(
    private val agent: WSAgent,
    private val callback: (ThreadDump) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.pullThreadsData(agent.connectionId) { dump, _ ->
            if (dump != null) Platform.runLater { callback(dump) }
        }
    }
}
