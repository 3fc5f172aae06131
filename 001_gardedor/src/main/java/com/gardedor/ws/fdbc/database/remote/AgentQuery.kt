/*
 * Equality and hash use only aid, so two queries for one agent clash in sets and maps even with
 * different ranges.
 */
package com.gardedor.ws.fdbc.database.remote

import com.gardedor.api.fdbc.TimeRange

data class AgentQuery(
        val aid: Long,
        val timeRange: TimeRange,
        var isComplete: Boolean = false
) {
    override fun equals(other: Any?): Boolean {

        if (other !is AgentQuery) return false
        return this.aid == other.aid
    }

    override fun hashCode(): Int {

        return this.aid.toInt()
    }
}
