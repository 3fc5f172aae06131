package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.FaultSetting
import com.gardedor.ws.server.ServerConnectionApi

// The callback gets the fault setting as the Manager stored it
internal class DataServiceSaveFaultSettingClosure(
    private val alert: FaultSetting,
    private val callback: (ResponseResult, FaultSetting) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.create(alert) { stored, r ->
            if (stored != null) callback(r ?: ResponseResult.ERROR, stored)
        }
    }
}
