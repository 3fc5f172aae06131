/*
 * Orders entry points by registered call count, ascending, so 3 calls sorts before 5.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.EntryPoint

internal class InvocationsComparator : Comparator<EntryPoint> {
    override fun compare(o1: EntryPoint, o2: EntryPoint): Int {
        return o1.registeredCalls - o2.registeredCalls
    }
}
