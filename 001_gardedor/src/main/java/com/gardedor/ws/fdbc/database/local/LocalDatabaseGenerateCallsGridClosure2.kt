/*
 * Builds sectionsCnt duration buckets, each durWidthMillis wide and starting from 0, with an
 * open-ended last bucket.
 */
package com.gardedor.ws.fdbc.database.local

import com.gardedor.api.fdbc.DurationRange

internal class LocalDatabaseGenerateCallsGridClosure2(private val sectionsCnt: Int,
                                      private val durWidthMillis: Int) : () -> List<DurationRange> {
    override fun invoke(): List<DurationRange> {
        var d = 0
        val durSecs = (0..sectionsCnt-2)
            .map {
                val d0 = d
                val d1 = d+ durWidthMillis -1
                d += durWidthMillis
                DurationRange(d0, d1)
            }.toMutableList()
        // The last bucket starts where the loop stopped and runs to DurationRange.UNBOUNDED.to;
        // for example width 100 with 3 sections gives 0..99, 100..199 and 200..unbounded.
        durSecs.add(DurationRange(durWidthMillis*(sectionsCnt-1), DurationRange.UNBOUNDED.to))
        return durSecs
    }
}
