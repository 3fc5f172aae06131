package com.gardedor.ws.service

import com.gardedor.ws.model.Profile
import com.gardedor.ws.server.ServerConnectionApi

import java.util.UUID
import javafx.application.Platform

// Reads the draft and the active profile; the callback gets them as (active, draft) on the FX thread
internal class DataServiceDownloadProfileClosure(
    private val uuid: UUID,
    private val onError: () -> Unit,
    private val loadedCallback: (Profile?, Profile) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.readProfileDefinitions(uuid) { profiles, _ ->
            Platform.runLater {
                if (profiles != null) loadedCallback(profiles.second, profiles.first) else onError()
            }
        }
    }
}
