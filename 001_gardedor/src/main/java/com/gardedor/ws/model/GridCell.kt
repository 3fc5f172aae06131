/*
 * A mutable cell of a grid indexed by a time range and a duration range, with counters that all
 * start at zero.
 */
package com.gardedor.ws.model

import com.gardedor.ws.types.DurationRange
import com.gardedor.ws.types.TimeRange

data class GridCell(
    val timeRange: TimeRange,
    val durRange: DurationRange,
    var nCalls: Long = 0L,
    var nErrors: Long = 0L,
    var totalCalls: Long = 0L,
    var totalExceptions: Long = 0L,
    var nDur: Long = 0L,
    var onCpu: Long = 0L,
    var offAvg: Double = 0.0)
