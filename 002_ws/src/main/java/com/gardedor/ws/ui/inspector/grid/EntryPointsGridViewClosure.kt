package com.gardedor.ws.ui.inspector.grid

import com.gardedor.ws.ui.common.TopElement

// Orders elements by share, largest first
class EntryPointsGridViewClosure<T> : Comparator<T> {
    /**
     * Arguments are swapped to sort in descending order. Both must be TopElement, or the cast
     * throws.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as TopElement).share, (a as TopElement).share
    )
}
