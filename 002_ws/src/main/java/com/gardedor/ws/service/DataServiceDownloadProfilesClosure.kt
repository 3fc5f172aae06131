package com.gardedor.ws.service

import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.server.ServerConnectionApi

internal object DataServiceDownloadProfilesClosure : (ServerConnectionApi) -> List<SuperProfile> {
    override fun invoke(connection: ServerConnectionApi): List<SuperProfile> =
        connection.readProfilesInfo().map { SuperProfile(it) }
}
