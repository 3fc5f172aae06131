package com.gardedor.ws.service

import com.gardedor.ws.server.ServerConnectionApi

import java.util.UUID

internal class DataServiceDeleteAlertEventClosure(
    private val faultId: UUID
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.deleteFaultEvents(faultId) { _, _ -> }
    }
}
