/*
 * Summary for one time range whose call, error and CPU counters are mutable vars, while the range
 * and both top lists stay fixed.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.Symbol
import com.gardedor.ws.types.TimeRange

data class IndexSection(
    val timeRange: TimeRange,
    var nCalls: Long = 0,
    var nErrors: Long = 0,
    var onCpu: Long = 0,
    var offCpu: Long = 0,
    val topOffCpu: List<Pair<Int, Symbol>> = emptyList(),
    val topExceptions: List<Pair<Int, Symbol>> = emptyList()
)
