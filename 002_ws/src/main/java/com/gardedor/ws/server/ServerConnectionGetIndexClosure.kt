/*
 * Decodes a per-section index: an agent count and a symbols map, then, for each entry of
 * timeArray, the call, error, on-CPU and off-CPU counters plus two ranked symbol lists. The number
 * of sections comes from timeArray, not from the buffer, so it must match what was sent.
 */
package com.gardedor.ws.server

import com.gardedor.ws.extensions.readSymbolsMap
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.types.TimeRange

import java.nio.ByteBuffer

internal class ServerConnectionGetIndexClosure(
    private val timeArray: Array<TimeRange>
) : (ByteBuffer) -> Pair<Int, List<IndexSection>> {
		
	override fun invoke(it: ByteBuffer): Pair<Int, List<IndexSection>> {
		// Agents count and symbols map, then per time section: counters,
		// top off-CPU symbols and top exceptions, each with its share
		val agentsCount = it.short.toInt()
		val symbolsMap = it.readSymbolsMap()
		
		val list = ArrayList<IndexSection>()
		for (tr in timeArray) {
			val nCalls = it.long
			val nErrors = it.long
			val onCpu = it.long
			val offCpu = it.long

			val topOffCpuCount = it.short.toInt()
			val topOffList = ArrayList<Pair<Int, Symbol>>()
			for (i in 0 until topOffCpuCount) {
				val sid = it.long
				// The share arrives as a long and is narrowed with toInt.
				val share = it.long.toInt()
				val symbol = symbolsMap[Symbol.Id(sid)]
				// Ids missing from symbolsMap are dropped, but their bytes have already been
				// consumed.
				if (symbol != null) {
					topOffList.add(Pair(share, symbol))
				}
			}
			// This is a stable sort with the highest share first, so ties keep wire order; for
			// example, 5, 20, 5 becomes 20, 5, 5.
			val topOff = topOffList.sortedByDescending { it.first }

			val topExceptions = it.short.toInt()
			val topExcList = ArrayList<Pair<Int, Symbol>>()
			for (i in 0 until topExceptions) {
				val eid = it.long
				val share = it.long.toInt()
				val symbol = symbolsMap[Symbol.Id(eid)]
				if (symbol != null) {
					topExcList.add(Pair(share, symbol))
				}
			}
			val topExc = topExcList.sortedByDescending { it.first }

			list.add(IndexSection(tr, nCalls, nErrors, onCpu, offCpu, topOff, topExc))
		}

		return Pair(agentsCount, list)
	}
}
