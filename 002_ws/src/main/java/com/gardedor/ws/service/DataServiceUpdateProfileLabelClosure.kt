package com.gardedor.ws.service

import com.gardedor.ws.server.ServerConnectionApi

import java.util.UUID

internal class DataServiceUpdateProfileLabelClosure(
    private val label: String,
    private val profileId: UUID,
    private val onEnd: () -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        runCatching { connection.update(label, profileId) }.onFailure { severe(exception = it) }.onSuccess { onEnd() }
    }
}
