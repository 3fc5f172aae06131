/*
 * Collects every root call record from a storage scan as a RootCall with its calls attached, for
 * building flame graphs. onFound does no filtering, so each record is appended to calls in the
 * order the scan delivers it, and false is returned every time.
 */
package com.gardedor.ws.fdbc.database.local

import com.gardedor.api.fdbc.DurationRange
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.fdbc.Id
import com.gardedor.fdbc.RCallId
import com.gardedor.fdbc.storage.CallRecord
import com.gardedor.fdbc.storage.CallsStorage
import com.gardedor.fdbc.storage.RootCallRecord
import com.gardedor.ws.fdbc.database.Call
import com.gardedor.ws.fdbc.database.RootCall

import java.io.RandomAccessFile

internal class LocalDatabaseGenerateFlameGraphsInlinedForEachLambda1(private val aid: Long,
                                     private val database: LocalDatabase,
                                     private val durationRange: DurationRange,
                                     private val timeRange: TimeRange,
                                     private val calls: MutableList<RootCall>) : CallsStorage.RootCallRecordFound {
    override fun onFound(rid: RCallId, rcr: RootCallRecord, callRecords: List<CallRecord>, ignoredFile: RandomAccessFile, ignoredLong: Long): Boolean {
        val rc = RootCall(rid as Id, aid, rcr)
        // Each CallRecord becomes a Call tagged with aid, and fill receives them as a mutable
        // list.
        rc.fill(callRecords.map { Call(aid, it) }.toMutableList())
        calls.add(rc)
        return false
    }
}
