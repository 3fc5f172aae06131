package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.server.ServerConnectionApi

// Exception class names with their aliases
internal class DataServiceGetAllExceptionAliasesClosure(
    private val callback: (ResponseResult, Map<String, String>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.readExceptionAliases { aliases, r -> callback(r, aliases ?: emptyMap()) }
    }
}
