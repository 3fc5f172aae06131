/*
 * Orders shares by total errors, highest first: b is compared against a, which reverses the
 * natural order.
 */
package com.gardedor.ws.ui.common.flame

import kotlin.comparisons.compareValues

class UIFlameSpectrumGenerateSpectrumSpecialInlinedSortByDescendingClosure2x4<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as FlameNodeShare).totalErrors, (a as FlameNodeShare).totalErrors)
    }
}
