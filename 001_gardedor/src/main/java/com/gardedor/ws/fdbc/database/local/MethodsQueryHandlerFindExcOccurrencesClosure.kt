/*
 * Counts occurrences of one exception class for a single agent and appends them to a shared output
 * list. It is called once per root call. Only when some call record matches does it build a
 * RootCall tree and count the matching origin exceptions. Counts go into buckets by timestamp
 * divided by 1000. Because each match is compared only with the last output entry, roots must
 * arrive in time order for buckets to merge.
 */
package com.gardedor.ws.fdbc.database.local

import com.gardedor.api.fdbc.TimeRange
import com.gardedor.fdbc.Id
import com.gardedor.fdbc.RCallId
import com.gardedor.fdbc.storage.CallRecord
import com.gardedor.fdbc.storage.RootCallRecord
import com.gardedor.ws.fdbc.database.AbstractInvocation
import com.gardedor.ws.fdbc.database.Call
import com.gardedor.ws.fdbc.database.Invocation
import com.gardedor.ws.fdbc.database.RootCall
import java.util.LinkedList

internal class MethodsQueryHandlerFindExcOccurrencesClosure(
        private val exceptionId: Int,
        private val range: TimeRange,
        private val agentId: Long,
        private val output: LinkedList<AbstractInvocation>
) : (List<CallRecord>, RCallId, RootCallRecord) -> Unit {

    override fun invoke(calls: List<CallRecord>, rid: RCallId, rcr: RootCallRecord) {

        // This check skips building the tree when no record matches. Only range.from is tested
        // here.
        if (calls.any { it.eid.toInt() == exceptionId && it.timestamp >= range.from }) {

            val rc = RootCall(rid as Id, agentId, rcr)
            val css = calls.map { Call(agentId, it) }.toMutableList()
            rc.fill(css)

            rc.getOriginExceptions().filter { it.exceptionClassId.toInt() == exceptionId }.forEach {

                if (output.isEmpty()) output.add(Invocation(agentId, it.timestamp, 1))
                else {
                    val last = output.last as Invocation

                    // Integer division puts 5200 and 5999 both in bucket 5, so that entry's count
                    // becomes 2. A match at 6000 opens a new entry.
                    if ((last.timestamp / 1000) == (it.timestamp / 1000)) last.incrementValue()
                    else output.add(Invocation(agentId, it.timestamp, 1))
                }
            }
        }
    }
}
