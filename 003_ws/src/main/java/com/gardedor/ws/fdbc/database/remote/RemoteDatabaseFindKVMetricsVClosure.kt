package com.gardedor.ws.fdbc.database.remote

internal object RemoteDatabaseFindKVMetricsVClosure : (Long) -> Long {

    override fun invoke(value: Long): Long = value

}
