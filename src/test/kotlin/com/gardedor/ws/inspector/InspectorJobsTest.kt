package com.gardedor.ws.inspector

import com.gardedor.api.SymbolType
import com.gardedor.stubs.StandInManager
import com.gardedor.ws.ask
import com.gardedor.ws.comm.AuthenticationResult
import com.gardedor.ws.launchStandIn
import com.gardedor.ws.logIn
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.service
import com.gardedor.ws.service.DataService
import com.gardedor.ws.types.DurationRange
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.inspector.UiKVMetrics
import com.gardedor.ws.ui.inspector.grid.HEATMAP_SECTIONS
import com.gardedor.ws.ui.inspector.inspectorKVMetrics
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The INSPECT jobs (analysis, grid, exceptions, net, KV) through DataService against the stand-in Manager. */
class InspectorJobsTest {

    companion object {
        private lateinit var manager: StandInManager
        private val shop = Application("shop")
        private val now = System.currentTimeMillis()
        private val range = TimeRange(now - 2 * 3600_000L, now)

        @BeforeAll
        @JvmStatic
        fun startStandIn() {
            manager = launchStandIn()
                        assertEquals(AuthenticationResult.Ok, logIn(manager.port, "user"))
        }

        @AfterAll
        @JvmStatic
        fun stopStandIn() = manager.stop()
    }

    @Test
    fun `analysis splits the range into contiguous sections whose totals are the entry points`() {
        val (agents, sections) = ask { cb -> service.pullIndex(range, shop, 100) { _, r -> cb(r) } }
        assertEquals(100, sections.size)
        assertEquals(range.from, sections.first().timeRange.from)
        assertEquals(range.to, sections.last().timeRange.to)
        sections.zipWithNext { a, b -> assertEquals(a.timeRange.to + 1, b.timeRange.from) }
        val entryPoints = ask { cb -> service.pullEntryPoints(shop, null, range) { _, l -> cb(l) } }
        assertEquals(entryPoints.size.toLong(), sections.sumOf { it.nCalls })
        assertTrue(agents >= 2 && sections.sumOf { it.nErrors } in 1..sections.sumOf { it.nCalls })
        val hovered = sections.filter { it.nErrors > 0 }
        assertTrue(hovered.isNotEmpty() && hovered.all { s -> s.topExceptions.isNotEmpty() && s.topExceptions.sumOf { it.first } <= 100 })
        assertTrue(sections.any { it.topOffCpu.isNotEmpty() })
    }

    @Test
    fun `grid cells hold every entry point once, in open-ended duration rows`() {
        val grid = ask { cb -> service.pullCallsGrid(range, shop, HEATMAP_SECTIONS, 2000) { _, m -> cb(m) } }
        assertTrue(grid.size >= 2)
        grid.values.forEach { assertEquals(HEATMAP_SECTIONS * HEATMAP_SECTIONS, it.size) }
        val cells = grid.values.first()
        assertEquals(DurationRange(0, 1999), cells.first().durRange)
        assertEquals(DurationRange(19 * 2000, 0xFFFFFF), cells.last().durRange)
        val entryPoints = ask { cb -> service.pullEntryPoints(shop, null, range) { _, l -> cb(l) } }
        assertEquals(entryPoints.size.toLong(), grid.values.flatten().sumOf { it.nCalls })
        val cell = grid.values.flatten().first { it.nCalls > 0 }
        val calls = ask { cb -> service.pullEntryPoints(shop, grid.keys.map { it.id }.toSet(), cell.timeRange, cell.durRange) { _, l -> cb(l) } }
        assertEquals(cell.nCalls, calls.size.toLong())
    }

    @Test
    fun `exceptions list, occurrences histogram, stack traces and affected entry points`() {
        val top = ask { cb -> service.pullTopExceptions(shop, null, range, DurationRange.UNBOUNDED, false) { _, l -> cb(l) } }
        assertTrue(top.size >= 2)
        val first = top.first()
        val occurrences = ask { cb -> service.pullExceptionOccurrences(shop.id, first.exceptionClass.id, range, DurationRange.UNBOUNDED) { _, l -> cb(l) } }
        assertEquals(first.total, occurrences.sumOf { it.value })
        val traces = ask { cb -> service.getExceptionStackTraces(shop, first.exceptionClass.id, range) { _, p -> cb(p) } }
        assertTrue(traces.second.isNotEmpty())
        val affected = ask { cb -> service.pullAffectedEntryPoints(shop, range, first.exceptionClass.id) { _, l -> cb(l) } }
        assertTrue(affected.isNotEmpty())
    }

    @Test
    fun `net activity of agents with their peers and a peer's throughput`() {
        val activity = ask { cb -> service.getNetActivity(shop, range) { _, m -> cb(m) } }
        assertTrue(activity.size >= 2 && activity.values.flatten().size >= 2)
        val (agent, links) = activity.entries.first()
        val usage = ask { cb -> service.getAgentNetUsage(agent, range, links.first().remoteAddress.address.hostAddress) { _, l -> cb(l) } }
        assertTrue(usage.sumOf { it.inbound + it.outbound } > 0)
    }

    @Test
    fun `KV metric set keeps a key once, its chart has points of the application's instances`() {
        val keys = ask { cb -> service.pullSymbols(SymbolType.KEY) { _, l -> cb(l) } }
        assertTrue(keys.size >= 2)
        inspectorKVMetrics.clear()
        inspectorKVMetrics += UiKVMetrics.KVMetric(keys[0])
        inspectorKVMetrics += UiKVMetrics.KVMetric(Symbol(keys[0].id.value, SymbolType.KEY, keys[0].rawName))
        assertEquals(1, inspectorKVMetrics.size)
        inspectorKVMetrics.remove(UiKVMetrics.KVMetric(keys[0]))
        assertTrue(inspectorKVMetrics.isEmpty())
        val points = ask { cb -> service.pullKV(range, shop, keys.first { it.name.startsWith("CPU") }.id) { _, l -> cb(l) } }
        assertTrue(points.map { it.agentId }.distinct().size >= 2)
    }
}
