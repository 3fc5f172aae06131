package com.gardedor.ws.service

import com.gardedor.ws.model.Profile
import com.gardedor.ws.model.ProfileInfo
import com.gardedor.ws.server.ServerConnectionApi

import javafx.application.Platform

// Saves a persisted profile or creates a new one; the callback gets the outcome on the FX thread
internal class DataServiceCreateOrUpdateClosure(
    private val isPersisted: Boolean,
    private val profile: Profile,
    private val cinfo: ProfileInfo,
    private val cback: (Boolean) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        val saved = runCatching {
            if (isPersisted) connection.update(profile, cinfo) else connection.create(profile, cinfo)
        }.onFailure { severe(exception = it) }.isSuccess
        Platform.runLater { cback(saved) }
    }
}
