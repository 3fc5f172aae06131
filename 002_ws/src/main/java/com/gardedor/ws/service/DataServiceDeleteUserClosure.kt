package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.User
import com.gardedor.ws.server.ServerConnectionApi

internal class DataServiceDeleteUserClosure(
    private val user: User,
    private val callback: (ResponseResult, Boolean) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.delete(user) { deleted, r -> callback(r, deleted ?: false) }
    }
}
