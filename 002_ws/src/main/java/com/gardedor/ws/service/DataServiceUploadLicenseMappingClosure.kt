package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.License
import com.gardedor.ws.server.ServerConnectionApi

// Stores the agents slots of each application under the license; the callback gets the updated license
internal class DataServiceUploadLicenseMappingClosure(
    private val map: Map<Application, Int>,
    private val license: License,
    private val callback: (ResponseResult, License?) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.updateLicenseMap(map, license.id) { updated, r -> callback(r, updated) }
    }
}
