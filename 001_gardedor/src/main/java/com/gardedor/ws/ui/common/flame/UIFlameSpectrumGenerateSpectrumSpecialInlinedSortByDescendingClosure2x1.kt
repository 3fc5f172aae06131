/*
 * Orders shares by off-CPU time per call, highest first, using integer division; 300/10=30 sorts
 * before 100/10=10.
 */
package com.gardedor.ws.ui.common.flame

import kotlin.comparisons.compareValues

class UIFlameSpectrumGenerateSpectrumSpecialInlinedSortByDescendingClosure2x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as FlameNodeShare).totalOffCPU / b.totalCalls, (a as FlameNodeShare).totalOffCPU / a.totalCalls)
    }
}
