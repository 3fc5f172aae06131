/*
 * Decodes a calls-performance grid reply into a grid of cells for each application instance. It
 * first builds the time and duration section bounds from the constructor values. It then reads a
 * short agent count and that many agent ids. After that come repeated blocks until the buffer is
 * empty: a long instance id followed by sectionsCnt × sectionsCnt cells.
 */
package com.gardedor.ws.server

import com.gardedor.api.AgentId
import com.gardedor.ws.extensions.readAgentId
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.GridCell
import com.gardedor.ws.types.DurationRange
import com.gardedor.ws.types.TimeRange
import java.nio.ByteBuffer

/**
 * Reads data from CallsPerformanceGrid request
 *
 * @property timeRange Reference time range of the request
 * @property sectionsCnt Reference sections count of the request
 * @property durWidthMillis Reference duration width of the request
 */
internal class ServerConnectionGetCallsGridClosure(
    private val timeRange: TimeRange,
    private val sectionsCnt: Int,
    private val durWidthMillis: Int,
    private val application: Application
) : (ByteBuffer) -> Map<ApplicationInstance, List<GridCell>> {

    override fun invoke(it: ByteBuffer): Map<ApplicationInstance, List<GridCell>> {

        val out = mutableMapOf<ApplicationInstance, MutableList<GridCell>>()
        // Integer step per section; every section but the last covers [t0, t0+tdiff-1] and the
        // last ends at timeRange.to so it absorbs the remainder, e.g. from 0, to 100, 3 sections
        // gives tdiff 33 and [0,32], [33,65], [66,100].
        var tdiff = (timeRange.to - timeRange.from)/sectionsCnt
        var t = timeRange.from
        val timeArray = Array(sectionsCnt) {
            val t0 = t
            t += tdiff
            val t1 = if(it == sectionsCnt  - 1) timeRange.to
                    else t0 + tdiff - 1

            TimeRange(t0, t1)
        }
        var d = 0
        // the last duration section is open-ended
        val durationArray = Array(sectionsCnt) {
            // Sections are [0,w-1], [w,2w-1] and so on; the last starts at (sectionsCnt-1)*w and
            // takes the fixed upper bound below instead of a width.
            val d0 = if(it == sectionsCnt  - 1) (sectionsCnt - 1) * durWidthMillis
                    else d

            val d1 = if(it == sectionsCnt  - 1) 0xFFFFFF
                else d + durWidthMillis  - 1

            d += durWidthMillis
            DurationRange(d0, d1)
        }

        val agentsCount = it.short.toInt()
        val agents = (0 until agentsCount).map { _ ->
            ApplicationInstance(it.readAgentId())
        }
        while(it.hasRemaining()) {
            val aid = ApplicationInstance.Id(it.long)
            val al = mutableListOf<GridCell>()
            // Ids not announced in the agent list get a fallback instance built from the
            // application name and JVM_AGENT; a repeated id replaces the earlier list.
            out[agents.firstOrNull{ it.id == aid } ?: ApplicationInstance(aid, application.name, AgentId.AgentType.JVM_AGENT)] = al
            // Cells arrive duration-major: the outer index picks the duration row and the inner
            // index walks the time columns. Each cell is seven longs, and the last is divided by
            // 100.
            for(j in 0 until sectionsCnt) {
                for(k in 0 until sectionsCnt) {
                    al.add(GridCell(timeArray[k],
                                    durationArray[j],
                                    it.long,
                                    it.long,
                                    it.long,
                                    it.long,
                                    it.long,
                                    it.long,
                                    it.long/100.0)
                    )
                }
            }
        }
        return out
    }
}
