/*
 * Orders entry points by the root method's short readable name, then by class name when the names
 * are equal.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.EntryPoint

internal class MethodComparator : Comparator<EntryPoint> {
    override fun compare(o1: EntryPoint, o2: EntryPoint): Int {
        val s = o1.root.methodHumanReadableShort.compareTo(o2.root.methodHumanReadableShort)
        if (s == 0) {
            return o1.root.className.compareTo(o2.root.className)
        }
        return s
    }
}
