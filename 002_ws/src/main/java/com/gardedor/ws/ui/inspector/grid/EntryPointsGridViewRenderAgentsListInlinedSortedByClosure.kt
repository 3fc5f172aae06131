/*
 * Orders instances by instanceName, ascending; both arguments must be ApplicationInstance.
 */
package com.gardedor.ws.ui.inspector.grid

import com.gardedor.ws.model.ApplicationInstance

class EntryPointsGridViewRenderAgentsListInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as ApplicationInstance).instanceName, (b as ApplicationInstance).instanceName
    )
}
