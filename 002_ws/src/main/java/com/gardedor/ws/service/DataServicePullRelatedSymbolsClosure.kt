package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.server.ClassMethodId
import com.gardedor.ws.server.ServerConnectionApi

internal class DataServicePullRelatedSymbolsClosure(
    private val callback: (ResponseResult, Set<ClassMethodId>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.getSymbolsRelations { relations, r -> callback(r, relations?.toSet() ?: emptySet()) }
    }
}
