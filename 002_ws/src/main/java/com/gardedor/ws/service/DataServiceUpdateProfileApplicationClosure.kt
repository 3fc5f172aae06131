package com.gardedor.ws.service

import com.gardedor.ws.model.Application
import com.gardedor.ws.server.ServerConnectionApi

import java.util.UUID

internal class DataServiceUpdateProfileApplicationClosure(
    private val app: Application,
    private val profileId: UUID,
    private val onEnd: () -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        runCatching { connection.update(app, profileId) }.onFailure { severe(exception = it) }.onSuccess { onEnd() }
    }
}
