package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.User
import com.gardedor.ws.server.ServerConnectionApi

internal class DataServicePullAllUsersClosure(
    private val callback: (ResponseResult, MutableList<User>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.readUsers { users, r -> callback(r, users?.toMutableList() ?: mutableListOf()) }
    }
}
