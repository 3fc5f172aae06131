/*
 * Assigns each root call record from a storage scan to a heat-map grid section and updates that
 * section's counters. sectionLookup picks the section from the shared sections and trange lists. A
 * call with no section only produces a warning. The statistics build up across onFound calls
 * because the sections are changed in place.
 */
package com.gardedor.ws.fdbc.database.local

import com.gardedor.api.fdbc.DurationRange
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.fdbc.Id
import com.gardedor.fdbc.RCallId
import com.gardedor.fdbc.storage.CallRecord
import com.gardedor.fdbc.storage.CallsStorage
import com.gardedor.fdbc.storage.RootCallRecord
import com.gardedor.ws.fdbc.database.GridSection
import com.gardedor.ws.fdbc.database.RootCall
import com.gardedor.ws.service.warn

import java.io.RandomAccessFile

internal class LocalDatabaseGenerateCallsGridInlinedForEachLambda1(private val aid: Long,
                                            private val sections: List<GridSection>,
                                            private val database: LocalDatabase,
                                            private val result: Map<*, *>,
                                            private val durSecs: List<DurationRange>,
                                            private val trange: List<TimeRange>,
                                            private val timeRange: TimeRange,
                                            private val sectionLookup: LocalDatabaseGenerateCallsGridClosure3) : CallsStorage.RootCallRecordFound {
    override fun onFound(rid: RCallId, rcr: RootCallRecord, ignored: List<CallRecord>, ignoredFile: RandomAccessFile, ignoredLong: Long): Boolean {
        val rc = RootCall(rid as Id, aid, rcr)
        rc.clearAllInvokees()

        val s = sectionLookup(sections, trange, rc)

        if (s == null)
            warn("Cannot assign call to the heat map section.")
        else {
            // nCalls goes up first because the average below divides by the new count; nDur and
            // onCpu add up duration and cpuTime.
            s.nCalls++
            s.nDur += rc.duration
            s.onCpu += rc.cpuTime

            // off is the off-CPU share of the duration, or 0 for a zero-duration call. The update
            // turns the old mean back into a sum; for example, a mean of 0.5 over 1 call plus an
            // off of 0.2 gives (0.5+0.2)/2 = 0.35.
            val off = if (rc.duration > 0) (rc.duration-rc.cpuTime).toDouble() / rc.duration else 0.0
            s.offAvg = ((s.nCalls-1) * s.offAvg + off) / s.nCalls

            if (rc.hasException())
                s.nErrors++
        }

        return false
    }
}
