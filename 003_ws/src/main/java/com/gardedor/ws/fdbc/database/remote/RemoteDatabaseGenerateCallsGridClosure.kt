package com.gardedor.ws.fdbc.database.remote

import com.gardedor.api.fdbc.DurationRange
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.fdbc.database.GridSection

import java.nio.ByteBuffer

/**
 * Reads the calls grid: the time sections and the duration sections of the grid,
 * then per agent its id followed by a section for every duration/time pair
 * (calls, errors, total duration, CPU time, average off-CPU share x 100).
 *
 * @property sectionsCnt Sections count of the request, on each axis
 */
internal class RemoteDatabaseGenerateCallsGridClosure(private val sectionsCnt: Int) : (ByteBuffer) -> Map<Long, List<GridSection>> {

    override fun invoke(it: ByteBuffer): Map<Long, List<GridSection>> {
        val out = LinkedHashMap<Long, List<GridSection>>()

        val timeArray = Array(sectionsCnt) { _ -> TimeRange(it.long, it.long) }
        val durationArray = Array(sectionsCnt) { _ -> DurationRange(it.int, it.int) }

        while (it.hasRemaining()) {
            val aid = it.long
            val sections = ArrayList<GridSection>(sectionsCnt * sectionsCnt)
            for (dr in durationArray) {
                for (tr in timeArray) {
                    sections.add(GridSection(tr, dr,
                        nCalls  = it.long,
                        nErrors = it.long,
                        nDur    = it.long,
                        onCpu   = it.long,
                        offAvg  = it.long / 100.0
                    ))
                }
            }
            out[aid] = sections
        }

        return out
    }
}
