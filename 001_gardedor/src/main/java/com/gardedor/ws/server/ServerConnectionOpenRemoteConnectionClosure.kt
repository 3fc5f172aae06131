package com.gardedor.ws.server

internal object ServerConnectionOpenRemoteConnectionClosure : () -> Unit {

    override fun invoke() {}

}
