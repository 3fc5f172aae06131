package com.gardedor.ws.service

import com.gardedor.ws.server.ServerConnectionApi

internal class DataServiceUpdateExceptionAliasClosure(
    private val oldExceptionClass: String,
    private val exceptionClass: String,
    private val exceptionAlias: String
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.updateExceptionAlias(oldExceptionClass, exceptionClass, exceptionAlias) { _, _ -> }
    }
}
