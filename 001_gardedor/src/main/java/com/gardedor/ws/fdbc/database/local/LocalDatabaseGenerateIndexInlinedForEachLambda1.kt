/*
 * Counts root call records from a storage scan into time-based grid sections, keeping per section
 * the number of calls, how many had exceptions, and the mean off-CPU share.
 */
package com.gardedor.ws.fdbc.database.local

import com.gardedor.api.fdbc.TimeRange
import com.gardedor.fdbc.Id
import com.gardedor.fdbc.RCallId
import com.gardedor.fdbc.storage.CallRecord
import com.gardedor.fdbc.storage.CallsStorage
import com.gardedor.fdbc.storage.RootCallRecord
import com.gardedor.ws.fdbc.database.GridSection
import com.gardedor.ws.fdbc.database.RootCall

import java.io.RandomAccessFile

internal class LocalDatabaseGenerateIndexInlinedForEachLambda1(private val aid: Long,
                                        private val database: LocalDatabase,
                                        private val timeRange: TimeRange,
                                        private val result: List<GridSection>) : CallsStorage.RootCallRecordFound {
    override fun onFound(rid: RCallId, rcr: RootCallRecord, ignored: List<CallRecord>, ignoredFile: RandomAccessFile, ignoredLong: Long): Boolean {
        val rc = RootCall(rid as Id, aid, rcr)
        rc.clearAllInvokees()

        // The first section whose inclusive range holds the timestamp gets the call, so where
        // ranges overlap the earlier one wins; a call outside every range is dropped without
        // notice.
        result
            .firstOrNull { (it.timeRange.from <= rc.timestamp && it.timeRange.to >= rc.timestamp) }
            ?.also {
                // The count goes up before the average so the update divides by the new count; for
                // example offAvg 0.4 over 3 calls plus an off of 0.8 gives (1.2+0.8)/4 = 0.5.
                it.nCalls++
                if (rc.exceptionsCount > 0)
                    // An error is counted once per call, however many exceptions the call has.
                    it.nErrors++

                // running average of the off-cpu share of the call duration
                val off = if (rc.duration > 0) (rc.duration-rc.cpuTime).toDouble() / rc.duration else 0.0
                it.offAvg = ((it.nCalls-1)*it.offAvg + off) / it.nCalls
            }

        return false
    }
}
