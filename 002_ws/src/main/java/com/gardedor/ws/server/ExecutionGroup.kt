/*
 * Holds a named group's call statistics and republishes each as a global-prefixed property. These
 * are copied once at construction, with counts as Long and durations as Int.
 */
package com.gardedor.ws.server

import com.gardedor.ws.types.TimeRange

data class ExecutionGroup(val name: String, val stats: GroupStats) {
    data class GroupStats(
        val totalCalls: Long,
        val totalErrors: Long,
        val avgDuration: Int,
        val medDuration: Int,
        val stdDevDuration: Int,
        val minDuration: Int,
        val maxDuration: Int,
        val timeRange: TimeRange
    )

    val globalTotalCalls = stats.totalCalls
    val globalTotalExceptions = stats.totalErrors
    val globalAvgDuration = stats.avgDuration
    val globalMedDuration = stats.medDuration
    val globalStdDevDuration = stats.stdDevDuration
    val globalMinDuration = stats.minDuration
    val globalMaxDuration = stats.maxDuration
    /**
     * Computed as to minus from, so a range from 100 to 250 gives a width of 150.
     */
    val globalTimeWidth = stats.timeRange.to - stats.timeRange.from
    val globalTimeRange = stats.timeRange
}
