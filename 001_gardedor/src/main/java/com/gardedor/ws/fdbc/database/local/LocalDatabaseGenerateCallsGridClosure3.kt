/*
 * Finds the grid section for a root call by locating its duration bucket and its time range, then
 * indexing the flat section list one duration row at a time.
 */
package com.gardedor.ws.fdbc.database.local

import com.gardedor.api.fdbc.DurationRange
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.fdbc.database.GridSection
import com.gardedor.ws.fdbc.database.RootCall

internal class LocalDatabaseGenerateCallsGridClosure3(private val durSecs: List<DurationRange>,
                                     private val sectionsCnt: Int) : (List<GridSection>, List<TimeRange>, RootCall) -> GridSection? {
    override fun invoke(scs: List<GridSection>, trange: List<TimeRange>, rc: RootCall): GridSection? {
        val dIndex = durSecs.indexOfFirst { rc.duration >= it.from && rc.duration <= it.to }
        val tIndex = trange.indexOfFirst { rc.timestamp >= it.from && rc.timestamp <= it.to }
        // Each duration row holds sectionsCnt time columns; for example tIndex 2, dIndex 1 and
        // sectionsCnt 4 give index 6. getOrNull returns null when the index falls outside the
        // list.
        return scs.getOrNull(tIndex+sectionsCnt*dIndex)
    }
}
