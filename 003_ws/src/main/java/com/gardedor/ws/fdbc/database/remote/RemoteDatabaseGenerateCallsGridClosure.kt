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

    override fun invoke(buffer: ByteBuffer): Map<Long, List<GridSection>> {
        val out = LinkedHashMap<Long, List<GridSection>>()

        val timeArray = Array(sectionsCnt) { TimeRange(buffer.long, buffer.long) }
        val durationArray = Array(sectionsCnt) { DurationRange(buffer.int, buffer.int) }

        while (buffer.hasRemaining()) {
            val aid = buffer.long
            val sections = ArrayList<GridSection>(sectionsCnt * sectionsCnt)
            for (dr in durationArray) {
                for (tr in timeArray) {
                    sections.add(GridSection(tr, dr,
                        nCalls  = buffer.long,
                        nErrors = buffer.long,
                        nDur    = buffer.long,
                        onCpu   = buffer.long,
                        offAvg  = buffer.long / 100.0
                    ))
                }
            }
            out[aid] = sections
        }

        return out
    }
}
