package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.FaultSetting
import com.gardedor.ws.server.ServerConnectionApi

internal class DataServiceGetAllFaultSettingsClosure(
    private val callback: (ResponseResult, List<FaultSetting>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.readFaultSettings { settings, r -> callback(r, settings ?: emptyList()) }
    }
}
