package com.gardedor.ws.fdbc.database.remote

import kotlin.math.roundToLong

// The CPU usage is stored in hundredths of a percent
internal object RemoteDatabaseFindKVMetricsCpuValClosure : (Long) -> Long {

    override fun invoke(value: Long): Long = (value / 100.0).roundToLong()

}
