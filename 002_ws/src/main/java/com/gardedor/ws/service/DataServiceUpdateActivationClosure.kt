package com.gardedor.ws.service

import com.gardedor.ws.server.ServerConnectionApi

import java.util.UUID
import javafx.application.Platform

// Activates or deactivates a profile; the callback gets the outcome on the FX thread
internal class DataServiceUpdateActivationClosure(
    private val activate: Boolean,
    private val profileId: UUID,
    private val cback: (Boolean) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        val done = runCatching {
            if (activate) connection.activateProfile(profileId) else connection.deactivateProfile(profileId)
        }.onFailure { severe(exception = it) }.isSuccess
        Platform.runLater { cback(done) }
    }
}
