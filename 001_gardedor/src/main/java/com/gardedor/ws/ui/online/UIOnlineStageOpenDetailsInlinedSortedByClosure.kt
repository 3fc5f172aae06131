/*
 * Compares AttachedAgent values by name. Any element of another type makes the unchecked cast
 * throw.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.model.Galaxy
import java.util.Comparator

class UIOnlineStageOpenDetailsInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
            compareValues((a as Galaxy.AttachedAgent).name, (b as Galaxy.AttachedAgent).name)
}
