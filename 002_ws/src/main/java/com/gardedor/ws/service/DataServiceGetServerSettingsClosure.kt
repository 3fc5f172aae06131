package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.ServerSetting
import com.gardedor.ws.server.ServerConnectionApi

internal class DataServiceGetServerSettingsClosure(
    private val callback: (ResponseResult, Map<ServerSetting, String>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.readSettings { settings, r -> callback(r ?: ResponseResult.ERROR, settings ?: emptyMap()) }
    }
}
