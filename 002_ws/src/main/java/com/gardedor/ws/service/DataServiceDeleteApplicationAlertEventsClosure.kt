package com.gardedor.ws.service

import com.gardedor.ws.model.Application
import com.gardedor.ws.server.ServerConnectionApi

internal class DataServiceDeleteApplicationAlertEventsClosure(
    private val appId: Application.Id
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.deleteFaultEvents(appId) { _, _ -> }
    }
}
