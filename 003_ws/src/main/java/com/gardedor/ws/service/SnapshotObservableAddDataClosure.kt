package com.gardedor.ws.service

import com.gardedor.ws.fdbc.PendingRootCall
import java.util.function.Predicate

// Calls started before the online time window
internal class SnapshotObservableAddDataClosure(private val oldest: Long) : Predicate<PendingRootCall> {
    override fun test(call: PendingRootCall): Boolean = call.startTime < oldest
}
