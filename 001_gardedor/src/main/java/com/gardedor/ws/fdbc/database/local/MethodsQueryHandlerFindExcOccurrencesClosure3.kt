/*
 * Acts as a storage scan callback that sends each found root call to one of two counting closures,
 * chosen by isOrigin. Each record is checked against range.from inside the closures, and each root
 * is checked against range.to here.
 */
package com.gardedor.ws.fdbc.database.local

import com.gardedor.api.fdbc.TimeRange
import com.gardedor.fdbc.RCallId
import com.gardedor.fdbc.storage.CallRecord
import com.gardedor.fdbc.storage.CallsStorage
import com.gardedor.fdbc.storage.RootCallRecord
import java.io.RandomAccessFile

internal class MethodsQueryHandlerFindExcOccurrencesClosure3(
        private val range: TimeRange,
        private val isOrigin: Boolean,
        private val checkWithOrigin: MethodsQueryHandlerFindExcOccurrencesClosure,
        private val checkAll: MethodsQueryHandlerFindExcOccurrencesClosure2

) : CallsStorage.RootCallRecordFound {

    override fun onFound(
            rid: RCallId,
            rcr: RootCallRecord,
            calls: MutableList<CallRecord>,
            file: RandomAccessFile?,
            offset: Long
    ): Boolean {

        // A root stamped after range.to is not counted, and the callback returns true. Roots that
        // are counted return false.
        if (rcr.timestamp > this.range.to) return true
        else {
            if (this.isOrigin) this.checkWithOrigin(calls, rid, rcr)
            else this.checkAll(calls, rcr)

            return false
        }
    }
}
