/*
 * Two recursive walks over a call tree: one marks thrown exceptions not explained by any child,
 * the other finds the largest uncovered self-time.
 */
@file:JvmName("CallKt")

package com.gardedor.ws.fdbc.database

fun detectCauseExceptions(c: Call) {

    if (c.isExceptionThrown)
        // A call with no children counts as the cause.
        c.hasCauseException = c.invokees?.none { p -> p.isExceptionThrown } ?: true
    c.invokees?.forEach {
        detectCauseExceptions(it)
    }
}

fun findMaxDurationGap(c: Call) = findHole(c, 0)

private fun findHole(c: Call, hole: Long): Long {
    val invokess = c.invokees ?: return 0L
    val invokeesSum = invokess.sumBy { e -> e.duration.toInt() }
    // Own duration minus direct children, floored at zero.
    val durationHole = (c.duration - invokeesSum).coerceAtLeast(0L)
    var h = if (durationHole > hole) durationHole else hole
    invokess.forEach {
        val dd = findHole(it, h)
        if (dd > h) h = dd
    }
    return h
}
