package com.gardedor.ws.explorer

import com.gardedor.stubs.StandInManager
import com.gardedor.ws.comm.AuthenticationResult
import com.gardedor.ws.extensions.makeScreenshot
import com.gardedor.ws.launchStandIn
import com.gardedor.ws.logIn
import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.EntryPoint
import com.gardedor.ws.model.RootCallSerializable
import com.gardedor.ws.model.buildFlame
import com.gardedor.ws.model.findAgentConnectionId
import com.gardedor.ws.service
import com.gardedor.ws.types.DurationRange
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.types.TextPattern
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.ExplorerView
import com.gardedor.ws.ui.calls.UiEntryPoints
import com.gardedor.ws.ui.calls.UiEntryPointsInitializeSearchBarClosure
import com.gardedor.ws.ui.calls.UiEntryPointsInitializeUiCallDetailsClosure2
import com.gardedor.ws.ui.calls.UiGroupByForm
import com.gardedor.ws.ui.calls.stage.EntryPointView
import com.gardedor.ws.ui.calls.stage.flame.UiFlameGraph
import com.gardedor.ws.ui.calls.stage.spectrum.SpectrumViewModel
import com.gardedor.ws.ui.components.TimeRangeField
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.collections.transformation.FilteredList
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.DatePicker
import javafx.scene.control.TextInputControl
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.stage.Stage
import javax.imageio.ImageIO
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The EXPLORER jobs (entry points, their tree, flame graph, spectrum, class bytes) against the stand-in Manager. */
class ExplorerJobsTest {

    companion object {
        private lateinit var manager: StandInManager

        @BeforeAll
        @JvmStatic
        fun startStandIn() {
            manager = launchStandIn()
            runCatching { Platform.startup {} }
                        assertEquals(AuthenticationResult.Ok, logIn(manager.port, "user"))
            service.downloadApplications().forEach { APPLICATIONS[it.id] = it }
            // as the login does: the Manager pushes agents' heartbeats once the profiles are read
            service.downloadProfiles()
        }

        @AfterAll
        @JvmStatic
        fun stopStandIn() = manager.stop()
    }

    private val shop get() = APPLICATIONS.values.first { it.name == "shop" }

    private fun <T> await(block: ((T) -> Unit) -> Unit): T = CompletableFuture<T>().also { f -> block { f.complete(it) } }.get(20, TimeUnit.SECONDS)

    private fun <T> fx(block: () -> T): T = CompletableFuture.supplyAsync(block, Platform::runLater).get(30, TimeUnit.SECONDS)

    private fun entryPoints(params: ParameterCondition? = null, deep: Boolean = false) = await<List<EntryPoint>> { done ->
        service.pullEntryPoints(shop, null, TimeRange.UNBOUNDED, DurationRange.UNBOUNDED, params, deep) { _, r -> done(r.toList()) }
    }

    private fun loaded(ep: EntryPoint) = ep.also { await<Unit> { done -> service.pullRootCallDetails(it) { done(Unit) } } }

    // the first load caches the symbols its calls name, the calls of a later load carry them
    private fun cartAdd() = (1..2).map { loaded(entryPoints().first { it.root.methodName == "add" && it.root.parametersMap["user"] == "alice" }) }.last()

    @Test
    fun `the search's time bar keeps its last range when its date is cleared`() {
        val bar = fx { TimeRangeField(false).also { it.root } }
        val range = fx { bar.timeRange }
        fx { (bar.root.lookup("#baseDate") as DatePicker).value = null }
        assertEquals(range, fx { bar.timeRange })
    }

    @Test
    fun `search finds entry points by application, by a parameter and by a parameter deep in the tree`() {
        assertTrue(entryPoints().size >= 2)
        val alice = entryPoints(ParameterCondition("user", TextPattern(TextPattern.Category.EXACT, "alice")))
        assertEquals(2, alice.size)
        assertTrue(alice.all { it.root.parametersMap["user"] == "alice" })
        val sql = ParameterCondition("sql", TextPattern(TextPattern.Category.CONTAINS, "from item"))
        assertTrue(entryPoints(sql).isEmpty())
        assertEquals(listOf("add"), entryPoints(sql, deep = true).map { it.root.methodName })
        assertEquals(3, entryPoints(ParameterCondition("item", TextPattern(TextPattern.Category.REGEX, "^[AB]-"))).size)
    }

    @Test
    fun `entry points view loads, filters, sorts both ways and groups by a parameter's regex capture`() {
        val view = fx {
            UiEntryPoints(shop, ExplorerView(), TimeRange.UNBOUNDED) { tr, onResults ->
                service.pullEntryPoints(shop, null, tr, DurationRange.UNBOUNDED) { _, r -> onResults(r) }
            }.also { it.moreResults() }
        }
        val deadline = System.currentTimeMillis() + 10_000
        while (fx { view.rootCalls.isEmpty() } && System.currentTimeMillis() < deadline) Thread.sleep(100)
        val calls = fx { view.rootCalls.toList() }
        assertTrue(calls.size >= 5)

        val filtered = FilteredList(FXCollections.observableArrayList(calls))
        UiEntryPointsInitializeSearchBarClosure(filtered).invoke("checkout")
        assertTrue(filtered.isNotEmpty() && filtered.all { it.root.className.endsWith("CheckoutController") })
        UiEntryPointsInitializeSearchBarClosure(filtered).invoke("bob")
        assertEquals(listOf("bob"), filtered.map { it.root.parametersMap["user"] })

        val byDuration = calls.sortedWith(UiEntryPoints.SortBy.DURATION.comparator).map { it.duration }
        assertEquals(byDuration.sorted(), byDuration)
        val byTimeDown = calls.sortedWith(UiEntryPoints.SortBy.TIME.comparator.reversed()).map { it.timestamp }
        assertEquals(byTimeDown.sortedDescending(), byTimeDown)

        fx { UiEntryPointsInitializeUiCallDetailsClosure2(view).invoke(Regex("([A-Z])-\\d+"), "item") }
        val groups = fx { view.rootItem.children.associate { it.value.name to it.value.children.size } }
        assertEquals(2, groups["A"])
        assertEquals(1, groups["B"])
        assertEquals("UNMATCHED PARAMETERS", view.matchGroup("A-100", Regex("[A-Z]-\\d+")))
        assertEquals("UNMATCHED PARAMETERS", view.matchGroup(null, Regex("(.*)")))
    }

    @Test
    fun `group by form refuses an invalid pattern and hands a valid one on`() {
        val pane = fx { StackPane() }
        val got = mutableListOf<Regex>()
        val form = fx { UiGroupByForm(pane, "item", "A-100") { got += it }.also { it.show() } }
        fun accept(pattern: String) = fx {
            (form.root.lookup(".text-input") as TextInputControl).text = pattern
            (form.root.lookup("#acceptButton") as Button).fire()
        }
        assertTrue(fx { pane.children.contains(form.root) })
        accept("([A-Z]-")
        assertTrue(got.isEmpty())
        accept("([A-Z])-\\d+")
        assertEquals("A", got.single().find("A-100")!!.groupValues[1])
    }

    @Test
    fun `execution tree is built from the base call records, finds its duration gap, makes flame, spectrum and export`() {
        val ep = cartAdd()
        val service1 = ep.root.invokees!!.single()
        assertEquals("addItem", service1.methodName)
        assertEquals(listOf("findById", "add"), service1.invokees!!.map { it.methodName })

        val view = fx { EntryPointView(ExplorerView(), ep, shop).also { it.loadData() } }
        val deadline = System.currentTimeMillis() + 10_000
        while (fx { view.rootItem == null } && System.currentTimeMillis() < deadline) Thread.sleep(100)
        fx { view.findTimeGap() }
        assertEquals("findById", fx { view.uiExecutionTree.selectionModel.selectedItem.value.methodName })

        val flame = buildFlame(ep.root)
        assertEquals(listOf("addItem"), flame.children.map { it.nodeMethodName })
        // the exported image holds the bars drawn at the foot of the shown flame graph
        val fg = fx { UiFlameGraph(ep).also { Stage().apply { scene = Scene(it.root, 900.0, 600.0); show() }; it.loadData() } }
        repeat(3) { fx {} }
        val png = File.createTempFile("flame", ".png").apply { deleteOnExit() }
        await<Boolean> { done -> fx { (fg.root.lookup("#pane") as Pane).makeScreenshot(png) { error, _ -> done(error) } } }
        val img = ImageIO.read(png)
        assertTrue((0 until img.height).any { y -> (0 until img.width).any { x -> img.getRGB(x, y) != -1 } })
        assertEquals(4, SpectrumViewModel(ep, shop).cells.size)
        assertTrue(RootCallSerializable(shop, "node1", ep).serialize().contains("findById"))
    }

    @Test
    fun `class bytes come from the agent that loaded the class, none for a class it does not have`() {
        val ep = cartAdd()
        val deadline = System.currentTimeMillis() + 15_000
        while (findAgentConnectionId(ep.agentId) == null && System.currentTimeMillis() < deadline) Thread.sleep(200)
        val agent = findAgentConnectionId(ep.agentId)!!
        val arrayList = ep.root.invokees!!.single().invokees!!.last().className
        val bytes = await<ByteArray> { done -> service.pullClassBytes(agent, arrayList, done) }
        assertEquals(0xCAFEBABE.toInt(), ByteBuffer.wrap(bytes).int)
        assertTrue(await<ByteArray> { done -> service.pullClassBytes(agent, ep.root.className, done) }.isEmpty())
    }
}
