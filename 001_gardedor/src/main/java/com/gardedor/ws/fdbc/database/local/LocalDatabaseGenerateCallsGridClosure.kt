/*
 * Splits timeRange into sectionsCnt consecutive time ranges for the calls grid.
 */
package com.gardedor.ws.fdbc.database.local

import com.gardedor.api.fdbc.TimeRange

internal class LocalDatabaseGenerateCallsGridClosure(private val timeRange: TimeRange,
                                  private val sectionsCnt: Int) : () -> List<TimeRange> {
    override fun invoke(): List<TimeRange> {
        val ts = (timeRange.to - timeRange.from) / sectionsCnt
        var t = timeRange.from
        val trange = (0..sectionsCnt-2)
            .map {
                val t0 = t
                val t1 = t0+ts-1
                t += ts
                TimeRange(t0, t1)
            }.toMutableList()

        // Integer division leaves the remainder to this last range, which ends at timeRange.to;
        // for example 0..10 with 3 sections gives 0..2, 3..5 and 6..10.
        trange.add(TimeRange(t, timeRange.to))
        return trange
    }
}
