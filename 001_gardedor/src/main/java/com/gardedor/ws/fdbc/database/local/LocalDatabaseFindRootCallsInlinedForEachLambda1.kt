/*
 * Filters root call records delivered by a CallsStorage scan against QueryOptions and adds the
 * matching ones to the caller's result list as RootCall objects. Each record goes through the
 * class, method and exception checks in that order, then an optional origin-exception check, then
 * optional parameter decoding from the extension file. Ext.extensionsRead writes into the params
 * and exception references, and the call reads them straight back. The same references serve every
 * record.
 */
package com.gardedor.ws.fdbc.database.local

import com.gardedor.fdbc.Id
import com.gardedor.fdbc.RCallId
import com.gardedor.fdbc.storage.CallRecord
import com.gardedor.fdbc.storage.CallsStorage
import com.gardedor.fdbc.storage.Ext
import com.gardedor.fdbc.storage.RootCallRecord
import com.gardedor.ws.fdbc.database.Call
import com.gardedor.ws.fdbc.database.QueryOptions
import com.gardedor.ws.fdbc.database.RootCall
import com.gardedor.ws.fdbc.database.remote.AgentQuery

import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicReference

internal class LocalDatabaseFindRootCallsInlinedForEachLambda1 (private val query: AgentQuery,
                                         private val database: LocalDatabase,
                                         private val options: QueryOptions,
                                         private val params: AtomicReference<String?>,
                                         private val exception: AtomicReference<String?>,
                                         private val result: MutableList<RootCall>) : CallsStorage.RootCallRecordFound {
    override fun onFound(rid: RCallId, rcr: RootCallRecord, calls: List<CallRecord>, extFile: RandomAccessFile, timePassedMillis: Long): Boolean {
        // A classId of 0 or less turns off the class filter; with classId 5, a record whose cid is
        // 7 is skipped.
        if (options.classId > 0) {
            if (rcr.cid != options.classId.toLong())
                return false
        }

        if (options.methodId > 0) {
            if (rcr.mid != options.methodId.toLong())
                return false
        }

        // Unlike the class and method ids, any non-zero exception id filters, including a negative
        // one.
        if (options.exceptionId != 0) {
            // when none of the calls carries the requested exception, the root call itself must carry it
            if (calls.none { it.eid == options.exceptionId.toLong() }) {
                if (options.exceptionId.toLong() != rcr.eid)
                    return false
            }
        }

        // if we arrive here then we can construct the root call.
        val rc = RootCall(rid as Id, query.aid, rcr)

        // The calls are filled in before the check because hasOriginException receives the filled
        // RootCall; records that fail it are dropped.
        if (options.isCauseExceptionSet()) {
            // fill in the calls to check where the requested exception originates
            val css = calls.map { Call(query.aid, it) }.toMutableList()
            rc.fill(css)

            if (!database.hasOriginException(rc, options.exceptionId.toLong()))
                return false
        }

        // Extensions are read only when the record has them; otherwise parameters and the stack
        // trace are left untouched.
        if (options.isResponseWithParametersSet() && rcr.hasExtensions()) {
            val ext = Ext.readExtension(0, rcr.extId, extFile)

            Ext.extensionsRead(ext, params, exception)

            rc.decodeParameters(params.get())
            rc.exceptionStackTrace = exception.get()
        }

        // This runs on every kept call, including one filled for the origin check above.
        rc.clearAllInvokees()
        result.add(rc)

        // The result is false for every record, whether it was kept or skipped.
        return false
    }
}
