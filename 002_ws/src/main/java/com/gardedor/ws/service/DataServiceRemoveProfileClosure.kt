package com.gardedor.ws.service

import com.gardedor.ws.server.ServerConnectionApi

import java.util.UUID
import javafx.application.Platform

// Deletes a profile; the callback gets the outcome on the FX thread
internal class DataServiceRemoveProfileClosure(
    private val profileId: UUID,
    private val cback: (Boolean) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        val removed = runCatching { connection.deleteProfile(profileId) }.onFailure { severe(exception = it) }.isSuccess
        Platform.runLater { cback(removed) }
    }
}
