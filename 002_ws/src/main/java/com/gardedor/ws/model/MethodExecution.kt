/*
 * Holds aggregated call, exception and duration totals for one time range; average is computed
 * once, from the constructor values, and is zero without calls.
 */
package com.gardedor.ws.model

import com.gardedor.ws.types.TimeRange

class MethodExecution(
    var totalCount: Long = 0,
    var totalExceptions: Long = 0,
    var totalDuration: Long = 0,
    var maxDuration: Long = 0,
    val range: TimeRange
) {
    val average: Long = if (totalCount > 0) totalDuration / totalCount else 0

    override fun toString(): String {
        return "MX : TC=${totalCount} TE=${totalExceptions} TD=${totalDuration} TIME=${range}"
    }
}
