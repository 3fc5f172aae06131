/*
 * Decodes an index reply: a short agent count, a symbols map, then one block per entry of the
 * caller's time array. The buffer carries no section count, so the caller's array must match what
 * the server wrote.
 */
package com.gardedor.ws.server

import com.gardedor.ws.extensions.readSymbolsMap
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.types.TimeRange
import java.nio.ByteBuffer

internal class ServerConnectionGetIndexClosure(private val timeArray: Array<TimeRange>) : (ByteBuffer) -> Pair<Int, List<IndexSection>> {

    override fun invoke(it: ByteBuffer): Pair<Int, List<IndexSection>> {
        val agentsCount = it.short.toInt()
        val symbolsMap = it.readSymbolsMap()
        val list = mutableListOf<IndexSection>()
        for(tr in timeArray) {
            val nCalls = it.long
            val nErrors = it.long
            val onCpu = it.long
            val offCpu = it.long
            val topOffCpuCount = it.short.toInt()
            // Each pair is a symbol id and a share; the bytes are always consumed, but pairs whose
            // id is missing from the symbols map are dropped.
            val topOff = (0 until topOffCpuCount).mapNotNull { _ ->
                    val sid = it.long
                    // The share is read as a long and truncated to Int.
                    val share = it.long.toInt()
                    symbolsMap[Symbol.Id(sid)]?.let {
                        share to it
                    }
            }.sortedWith(ServerConnectionGetIndexClosure1x1())

            val topExceptions = it.short.toInt()
            val topExc = (0 until topExceptions).mapNotNull { _ ->
                val eid = it.long
                val share = it.long.toInt()
                symbolsMap[Symbol.Id(eid)]?.let {
                    share to it
                }
            }.sortedByDescending { it.first }

            list.add(IndexSection(tr, nCalls, nErrors, onCpu, offCpu, topOff, topExc))
        }
        return agentsCount to list
    }
}
