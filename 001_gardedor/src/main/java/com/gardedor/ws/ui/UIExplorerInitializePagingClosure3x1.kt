package com.gardedor.ws.ui

import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.model.RootCallWrapper

// Time span between the earliest and the latest root call of a page
object UIExplorerInitializePagingClosure3x1 : (List<RootCallWrapper>) -> TimeRange {
    override fun invoke(it: List<RootCallWrapper>): TimeRange {
        // minBy returns null on an empty page, so !! throws; the page needs at least one call.
        val minRCW = it.minBy { it.rootCall.timestamp }!!
        val maxRCW = it.maxBy { it.rootCall.timestamp }!!
        return TimeRange(minRCW.rootCall.timestamp, maxRCW.rootCall.timestamp)
    }
}
