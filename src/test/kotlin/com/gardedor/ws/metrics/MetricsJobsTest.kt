package com.gardedor.ws.metrics

import com.gardedor.api.SymbolType
import com.gardedor.stubs.StandInManager
import com.gardedor.ws.ask
import com.gardedor.ws.comm.AuthenticationResult
import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.launchStandIn
import com.gardedor.ws.logIn
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.service
import com.gardedor.ws.service.DataService
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.types.TextPattern
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.groups.UiExecutionGroups
import com.gardedor.ws.ui.metrics.KVGraphView
import com.gardedor.ws.ui.metrics.MethodGraphView
import com.gardedor.ws.ui.metrics.forms.GroupByFormView
import com.gardedor.ws.ui.metrics.forms.NewGraphFormView
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.layout.StackPane
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The METRICS jobs (symbols tree, KV graph, method graph, group by) through DataService against the stand-in Manager. */
class MetricsJobsTest {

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

    /** CartController.add: its class and method symbols, found through the relations the tree is built from. */
    private fun cartAdd(): Pair<Symbol, Symbol> {
        val all = ask { cb -> service.pullSymbols(null as Set<Symbol.Id>?) { _, l -> cb(l) } }
        val clazz = all.first { it.type == SymbolType.CLASS && it.rawName == "com/shop/web/CartController" }
        val relations = ask { cb -> service.pullRelatedSymbols { _, s -> cb(s) } }
        val method = relations.filter { it.classId == clazz.id }.map { r -> all.first { it.id == r.methodId } }.first { it.rawName.startsWith("add") }
        return clazz to method
    }

    private val user = { p: String -> ParameterCondition("user", TextPattern(TextPattern.Category.REGEX, p)) }

    @Test
    fun `tree of KV keys, classes and their methods`() {
        val keys = ask { cb -> service.pullSymbols(SymbolType.KEY) { _, l -> cb(l) } }
        assertTrue(keys.size >= 2 && keys.all { it.type == SymbolType.KEY })
        val classes = ask { cb -> service.pullSymbols(SymbolType.CLASS) { _, l -> cb(l) } }
        val relations = ask { cb -> service.pullRelatedSymbols { _, s -> cb(s) } }
        assertTrue(classes.count { c -> relations.any { it.classId == c.id } } >= 2)
    }

    @Test
    fun `KV graph points of a key`() {
        val key = ask { cb -> service.pullSymbols(SymbolType.KEY) { _, l -> cb(l) } }.first { it.name.startsWith("CPU") }
        val points = ask { cb -> service.pullKV(range, shop, key.id) { _, l -> cb(l) } }
        assertTrue(points.size >= 2 && points.all { it.timestamp in range.from..range.to })
    }

    @Test
    fun `method graph, all executions and those whose parameter matches`() {
        val (clazz, method) = cartAdd()
        val all = ask { cb -> service.pullMethodExecutions(shop, range, clazz.id, method.id) { _, m -> cb(m) } }
        val matching = ask { cb -> service.pullMethodExecutions(shop, range, clazz.id, method.id, user("^(alice|carol)$")) { _, m -> cb(m) } }
        val count = { m: Map<*, List<com.gardedor.ws.model.MethodExecution>> -> m.values.flatten().sumOf { it.totalCount } }
        assertEquals(2L, count(matching))
        assertTrue(count(all) > count(matching))
        // each instance's sections lie in the queried range
        assertTrue(all.size >= 2 && all.values.all { l -> l.first().range.from <= range.from && l.last().range.from <= range.to })
    }

    @Test
    fun `group by a parameter gives one row per value`() {
        val (clazz, method) = cartAdd()
        val groups = ask { cb -> service.pullMethodExecutionsGroup(shop, range, clazz.id, method.id, user(".+")) { _, l -> cb(l) } }
        assertTrue(groups.size >= 2 && groups.map { it.name }.containsAll(listOf("alice", "carol")))
        assertTrue(groups.all { it.globalMinDuration <= it.globalMedDuration && it.globalMedDuration <= it.globalMaxDuration })
    }

    @Test
    fun `test regex answers groups, a regex that does not compile is explained, a blank one refused`() {
        val groups = ask { cb -> service.validateRegularExpression("user=(\\w+)", "user=alice") { _, s -> cb(s) } }
        assertTrue(groups.contains("alice"), groups)
        val bad = ask { cb -> service.validateRegularExpression("user=(\\w+", "user=alice") { _, s -> cb(s) } }
        assertTrue(bad.contains("Unclosed group"), bad)
        assertThrows(IllegalStateException::class.java) { service.validateRegularExpression(" ", "user=alice") { _, _ -> } }
        val (clazz, method) = cartAdd()
        val refused = ask { cb -> service.pullMethodExecutionsGroup(shop, range, clazz.id, method.id, user("(")) { r, _ -> cb(r) } }
        assertEquals(ResponseResult.ERROR, refused)
    }

    @Test
    fun `graph forms, KV graph, method graph and group-by views load with the stand-in's data`() {
        runCatching { Platform.startup {} }
        val (clazz, method) = cartAdd()
        val key = ask { cb -> service.pullSymbols(SymbolType.KEY) { _, l -> cb(l) } }.first()
        val executions = ask { cb -> service.pullMethodExecutions(shop, range, clazz.id, method.id) { _, m -> cb(m) } }
        val groups = ask { cb -> service.pullMethodExecutionsGroup(shop, range, clazz.id, method.id, user(".+")) { _, l -> cb(l) } }
        val roots = CompletableFuture.supplyAsync({
            listOf(NewGraphFormView(StackPane()) { _, _, _ -> }.root, GroupByFormView(StackPane()) { _, _, _ -> }.root,
                KVGraphView(range, key, shop).root, MethodGraphView(range, method.humanReadable(), clazz.name, executions).root,
                UiExecutionGroups(groups, shop, method, clazz, "user").root)
        }, Platform::runLater).get(30, TimeUnit.SECONDS)
        assertEquals(5, roots.size)
    }
}
