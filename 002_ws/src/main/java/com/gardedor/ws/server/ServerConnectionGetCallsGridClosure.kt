/*
 * Decodes a calls grid for each application instance. It builds sectionsCnt time columns and
 * duration rows, reads the agent list, and then reads a full square of cells for each agent id
 * that follows. Ids that are not in the list become JVM-agent instances under the application's
 * name.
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

internal class ServerConnectionGetCallsGridClosure(private val timeRange: TimeRange,
                                            private val sectionsCnt: Int,
                                            private val durWidthMillis: Int,
                                            private val application: Application
) : (ByteBuffer) -> Map<ApplicationInstance, List<GridCell>> {
		
	override fun invoke(it: ByteBuffer): Map<ApplicationInstance, List<GridCell>> {
		val out = LinkedHashMap<ApplicationInstance, List<GridCell>>()
		
		var t0: Long
		var t1: Long
		// This is integer division, so sectionsCnt must be nonzero. Example: range 0..1003 with 4
		// sections gives tdiff 250 and columns 0-249, 250-499, 500-749 and 750-1003, where the
		// last column absorbs the remainder.
		val tdiff = (timeRange.to - timeRange.from) / sectionsCnt
		var t = timeRange.from
		val timeArray = Array(sectionsCnt, { x -> 
			t0 = t
			t += tdiff
			t1 = if (x == sectionsCnt - 1) timeRange.to else t0 + tdiff - 1
			TimeRange(t0, t1)
		})
		var d0: Int // durationFrom
		var d1: Int // durationTo
		var d = 0
		val durationArray = Array(sectionsCnt, { x -> 
			d0 = if (x == sectionsCnt - 1) (durWidthMillis * (sectionsCnt - 1)) else d
			d1 = if (x == sectionsCnt - 1) 16777215 else d + durWidthMillis - 1
			d += durWidthMillis
			DurationRange(d0, d1)
		})
		
		// Agent list first, then per agent its id followed by a cell for every duration/time pair
		val agentsCount = it.short.toInt()
		val agents = ArrayList<ApplicationInstance>()
		for (i in 0 until agentsCount) {
			val agent = ApplicationInstance(it.readAgentId())
			agents.add(agent)
		}
		while (it.hasRemaining()) {
			val aid = ApplicationInstance.Id(it.long)
			val al = ArrayList<GridCell>()
			val appInstance = agents.find { it.id == aid } ?: ApplicationInstance(aid, application.name, AgentId.AgentType.JVM_AGENT)
			out[appInstance] = al
			// Cells are read with duration row y outer and time column x inner, so each agent
			// consumes sectionsCnt squared cells of seven longs each.
			for (y in 0 until sectionsCnt) {
				for (x in 0 until sectionsCnt) {
					val tr = timeArray[x]
					val dr = durationArray[y]
					// execTime arrives scaled by 100, so 12345 becomes 123.45.
					al.add(GridCell(
						tr, dr, 
						executionCount = it.long,
						selectedRows   = it.long,
						scannedRows    = it.long,
						errorCount     = it.long,
						parameters     = it.long,
						exceptions     = it.long,
						execTime       = it.long.toDouble() / 100
					))
				}
			}
		}
		
		return out
	}
}
