package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.License
import com.gardedor.ws.server.ServerConnectionApi

// The license and the agents slots of each application; none when the Manager sent no license
internal class DataServiceGetLicenseMappingClosure(
    private val callback: (ResponseResult, Pair<License, Map<Application, Int>>?) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.readLicenseMap { mapping, r -> callback(r, mapping) }
    }
}
