package com.gardedor.ws.service

import com.gardedor.ws.server.ServerConnectionApi

internal class DataServiceSaveExceptionAliasClosure(
    private val exceptionClass: String,
    private val exceptionAlias: String
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.createExceptionAlias(exceptionClass, exceptionAlias) { _, _ -> }
    }
}
