package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.ServerSetting
import com.gardedor.ws.server.ServerConnectionApi

internal class DataServiceUploadServerSettingsClosure(
    private val settings: Map<ServerSetting, String>,
    private val callback: (ResponseResult, Boolean) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.updateSettings(settings) { _, r -> callback(r ?: ResponseResult.ERROR, r == ResponseResult.SUCCESS) }
    }
}
