/*
 * Orders items by Symbol name; each argument is cast to Symbol, so any other type throws
 * ClassCastException.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.model.Symbol

class MetricsViewBranchInlinedSortByClosure<T> : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int {
        return compareValues((a as Symbol).name, (b as Symbol).name)
    }
}
