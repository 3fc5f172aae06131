/*
 * Counters for one grid cell bounded by a time range and a duration range; every counter starts at
 * zero.
 */
package com.gardedor.ws.fdbc.database

import com.gardedor.api.fdbc.DurationRange
import com.gardedor.api.fdbc.TimeRange

data class GridSection (
    val timeRange  : TimeRange,
    val durRange   : DurationRange,
    var nCalls      : Long   = 0,
    var nErrors     : Long   = 0,
    var nDur        : Long   = 0,
    var onCpu       : Long   = 0,
    var offAvg      : Double = 0.0
)
