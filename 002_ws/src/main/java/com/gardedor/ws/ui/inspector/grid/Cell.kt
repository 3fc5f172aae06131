/*
 * Holds one grid cell, keyed by a time range and a duration range, with mutable counters that
 * start at zero and an enabled flag that starts true.
 */
package com.gardedor.ws.ui.inspector.grid

import com.gardedor.ws.types.DurationRange
import com.gardedor.ws.types.TimeRange

internal data class Cell(
        val timeRange: TimeRange,
        val durRange: DurationRange,

        var enabled: Boolean = true,

        var nCalls: Long = 0,
        var nErrors: Long = 0,

        var totalCalls: Long = 0,
        var totalExceptions: Long = 0,

        var nDur: Long = 0,
        var onCpu: Long = 0,
        var offCpuAvg: Double = 0.0,

        var step: Long = 0)
