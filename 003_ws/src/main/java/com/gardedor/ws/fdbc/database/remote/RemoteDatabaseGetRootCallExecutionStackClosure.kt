package com.gardedor.ws.fdbc.database.remote

import com.gardedor.ws.fdbc.database.RootCall

import java.nio.ByteBuffer

// Reads the calls of the root call's execution stack and builds its calls tree
internal class RemoteDatabaseGetRootCallExecutionStackClosure(private val rootCall: RootCall) : (ByteBuffer) -> Any {

    override fun invoke(buffer: ByteBuffer): Any = rootCall.fill(buffer)

}
