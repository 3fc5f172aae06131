package com.gardedor.ws.service

import com.gardedor.ws.model.ApplicationInstance.ConnectionId
import com.gardedor.ws.server.ServerConnectionApi

// No bytes when the class could not be read
internal class DataServicePullClassBytesClosure(
    private val agentId: ConnectionId,
    private val className: String,
    private val cback: (ByteArray) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.pullClassBytes(agentId, className) { bytes, _ -> cback(bytes ?: ByteArray(0)) }
    }
}
