package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.User
import com.gardedor.ws.server.ServerConnectionApi

internal class DataServiceAddNewUserClosure(
    private val user: User,
    private val password: String,
    private val callback: (ResponseResult, Boolean) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.create(user, password) { created, r -> callback(r ?: ResponseResult.ERROR, created ?: false) }
    }
}
