/*
 * Uses the same bucketed counting as the origin-based closure, but scans the raw call records
 * directly and builds no RootCall tree. So every matching record counts, not only origin
 * exceptions.
 */
package com.gardedor.ws.fdbc.database.local

import com.gardedor.api.fdbc.TimeRange
import com.gardedor.fdbc.storage.CallRecord
import com.gardedor.fdbc.storage.RootCallRecord
import com.gardedor.ws.fdbc.database.Invocation
import java.util.LinkedList

internal class MethodsQueryHandlerFindExcOccurrencesClosure2(
        private val exceptionId: Int,
        private val range: TimeRange,
        private val output: LinkedList<Invocation>,
        private val agentId: Long
) : (MutableList<CallRecord>, RootCallRecord) -> Unit {

    override fun invoke(calls: MutableList<CallRecord>, rcr: RootCallRecord) {

        // Adding the root record to the caller's list lets an exception on the root itself be
        // counted. The list stays changed after the call.
        calls.add(rcr)
        calls.filter { it.eid.toInt() == this.exceptionId && it.timestamp >= this.range.from }.forEach {

            if (output.isEmpty()) output.add(Invocation(agentId, it.timestamp, 1))
            else {
                val last = output.last as Invocation

                if ((last.timestamp / 1000) == (it.timestamp / 1000)) last.incrementValue()
                else output.add(Invocation(agentId, it.timestamp, 1))
            }
        }
    }
}
