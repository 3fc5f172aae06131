package com.gardedor.ws.service

import com.gardedor.ws.model.Application
import com.gardedor.ws.server.ServerConnectionApi

internal object DataServiceDownloadApplicationsClosure : (ServerConnectionApi) -> List<Application> {
    override fun invoke(connection: ServerConnectionApi): List<Application> = connection.readApplications()
}
