/*
 * Orders entry points by timestamp, oldest first.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.EntryPoint

internal class TimeComparator : Comparator<EntryPoint> {
    override fun compare(o1: EntryPoint?, o2: EntryPoint?): Int {
        // A null entry counts as timestamp 0.
        val l1: Long = o1?.timestamp ?: 0L
        val l2: Long = o2?.timestamp ?: 0L
        return l1.compareTo(l2)
    }
}
