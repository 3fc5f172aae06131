package com.gardedor.ws.model

import java.time.LocalDateTime
import java.util.UUID

import kotlin.Pair

/** A fault event raised for an application.
 * Its type is [FaultEventType.EXCEPTION] when no packages were reported, otherwise [FaultEventType.LEVEL3]. */
data class FaultEvent internal constructor(
    val faultId: UUID,
    val appId: Application.Id,
    val time: LocalDateTime,
    val value: Long
) {
    /**
     * Each list holds name and count pairs. The lists start empty and readFaultEvent fills them.
     * An empty packages list makes this an exception event.
     */
    val packages: MutableList<Pair<String, Int>> = mutableListOf()
    val groups: MutableList<Pair<String, Int>>  = mutableListOf()
    val exceptions: MutableList<Pair<String, Int>>  = mutableListOf()

    // Sorts by count descending, then by name ascending
    fun sort(list: MutableList<Pair<String, Int>>) {
        if(list.size > 1) {
            list.sortWith(({ a, b ->
                if(a.second == b.second) a.first.compareTo(b.first)
                else                     b.second.compareTo(a.second)
            }))
        }
    }

    val type:FaultEventType get() = if(packages.isEmpty()) FaultEventType.EXCEPTION else FaultEventType.LEVEL3

    /**
     * For exception events value reads as a percentage. Otherwise it is a count of stalled entry
     * points.
     */
    val message get() = when {
        (packages.isEmpty()) -> "$value % of entry points have thrown exceptions."
        else                 -> "There are $value stalled entry points."
    }
}
