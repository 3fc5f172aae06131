/*
 * Counts occurrences of one exception id in a root call and its child records from range.from
 * onward, appending per-second Invocation entries for one agent to an output list shared across
 * invocations.
 */
package com.gardedor.ws.fdbc.database.local

import com.gardedor.api.fdbc.TimeRange
import com.gardedor.fdbc.storage.CallRecord
import com.gardedor.fdbc.storage.RootCallRecord
import com.gardedor.ws.fdbc.database.AbstractInvocation
import com.gardedor.ws.fdbc.database.Invocation
import java.util.LinkedList

internal class MethodsQueryHandlerFindExcOccurrencesClosure2(private val exceptionId: Int, private val range: TimeRange, private val output: LinkedList<AbstractInvocation>, private val agentId: Long) : (MutableList<CallRecord>, RootCallRecord) -> Unit {

    override fun invoke(calls: MutableList<CallRecord>, rcr: RootCallRecord) {
        calls.add(rcr)
        calls.filter { it.eid.toInt() == exceptionId && it.timestamp >= range.from }.forEach { call ->
            if (output.isEmpty()) {
                output.add(Invocation(agentId, call.timestamp, 1))
            } else {
                // Only the last entry is compared, so timestamps 5200 and 5999 merge into one
                // count for second 5, but a later record from an earlier second starts a new
                // entry.
                val last = output.last as Invocation
                // occurrences within the same second are counted in one invocation
                if (last.timestamp / 1000 == call.timestamp / 1000) last.incrementValue()
                else output.add(Invocation(agentId, call.timestamp, 1))
            }
        }
    }
}
