package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.server.ServerConnectionApi

internal class DataServiceSubscribeToOnlineDataServiceClosure(
    private val subscribe: Boolean,
    private val callback: (ResponseResult, Boolean) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.subscribeToOnlineData(subscribe) { done, r -> callback(r, done ?: false) }
    }
}
