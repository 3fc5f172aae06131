/*
 * Scales a value down by 100, rounding to nearest: 1250 becomes 13.
 */
package com.gardedor.ws.server

import kotlin.math.roundToLong

internal object ServerConnectionFindKVMetricsCpuValClosure : (Long) -> Long {

    override fun invoke(value: Long): Long = (value / 100.0).roundToLong()

}
