package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.server.ServerConnectionApi

internal class DataServiceUpdateUserPasswordClosure(
    private val username: String,
    private val password: String,
    private val callback: (ResponseResult, Boolean) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.updateUserPassword(username, password) { updated, r -> callback(r ?: ResponseResult.ERROR, updated ?: false) }
    }
}
