package com.gardedor.ws.service

import com.gardedor.ws.server.ServerConnectionApi

internal class DataServiceDeleteExceptionAliasClosure(
    private val exceptionClass: String
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.deleteExceptionAlias(exceptionClass) { _, _ -> }
    }
}
