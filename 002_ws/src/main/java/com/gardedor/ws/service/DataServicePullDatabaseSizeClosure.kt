package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.server.ServerConnectionApi

// Volume usage (percent) and storage size (bytes) of the Manager's database
internal class DataServicePullDatabaseSizeClosure(
    private val callback: (ResponseResult, Pair<Double, Long>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.getStorageSize { size, r ->
            if (size != null) callback(r, size)
        }
    }
}
