/*
 * Orders shares by CPU time per call, highest first, using integer division; 90/3=30 sorts before
 * 40/4=10.
 */
package com.gardedor.ws.ui.common.flame

import kotlin.comparisons.compareValues

class UIFlameSpectrumGenerateSpectrumSpecialInlinedSortByDescendingClosure2x2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as FlameNodeShare).totalCPU / b.totalCalls, (a as FlameNodeShare).totalCPU / a.totalCalls)
    }
}
