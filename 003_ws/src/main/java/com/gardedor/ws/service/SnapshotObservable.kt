/*
 * Keeps a rolling window of pending root calls and agent load samples in concurrent deques that
 * other threads may read. addData is synchronized because it prunes entries older than the time
 * window and turns the agent's cumulative counters into deltas against the previous call. It also
 * mutates both the given list and the load object before appending them.
 */
package com.gardedor.ws.service

import com.gardedor.ws.fdbc.AgentLoad
import com.gardedor.ws.fdbc.PendingRootCall
import com.gardedor.ws.ui.preferences.ONLINE_TIME_WINDOW_MILLIS

import java.util.concurrent.ConcurrentLinkedDeque

internal class SnapshotObservable {
    val ongoingData = ConcurrentLinkedDeque<PendingRootCall>()
    val ongoingLoad = ConcurrentLinkedDeque<AgentLoad>()

    /**
     * These start at 0, so the first sample's delta is its whole cumulative value.
     */
    private var lastCollectedRCalls: Long = 0
    private var lastCollectedErrRCalls: Long = 0

    @Synchronized
    fun addData(list: MutableList<PendingRootCall>, aload: AgentLoad, now: Long) {
        val oldest = now - ONLINE_TIME_WINDOW_MILLIS

        ongoingData.removeIf(SnapshotObservableAddDataClosure(oldest))
        ongoingLoad.removeIf(SnapshotObservableAddDataClosure2(oldest))

        val loadDiff = aload.load - lastCollectedRCalls
        val eloadDiff = aload.eload - lastCollectedErrRCalls

        lastCollectedRCalls = aload.load
        lastCollectedErrRCalls = aload.eload

        // A counter that went backwards, such as 20 after 130, gives 0 instead of a negative
        // delta, and 20 becomes the new baseline.
        if(0 > loadDiff) aload.load = 0 else aload.load = loadDiff
        if (0 > eloadDiff) aload.eload = 0 else aload.eload = eloadDiff

        if (list.isEmpty()) {
            val emptyCall = PendingRootCall(aload.agentId, now, aload.load.toInt(), aload.eload.toInt(), 0)
            ongoingData.add(emptyCall)
        } else {
            // calls with a small elapsed time are folded into one aggregated entry
            var zeroCount = 0
            var zeroEcount = 0
            list.removeIf { call ->
                val zeroCall = call.elapsedTime <= 3
                if (zeroCall) {
                    zeroCount += call.count
                    zeroEcount += call.ecount
                    zeroCall
                }
                else {
                    zeroCall
                }
            }
            zeroCount += aload.load.toInt()
            zeroEcount += aload.eload.toInt()
            // The aggregate gets elapsed time 3 and goes first; for example, calls counting 2 and
            // 5 plus a load delta of 30 give a count of 37.
            val aggregated = PendingRootCall(aload.agentId, now, zeroCount, zeroEcount, 3)
            list.add(0, aggregated)
            ongoingData.addAll(list)
        }
        ongoingLoad.add(aload)
    }
}
