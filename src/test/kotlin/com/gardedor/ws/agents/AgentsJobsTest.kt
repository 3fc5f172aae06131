package com.gardedor.ws.agents

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.api.AgentId
import com.gardedor.common.Version
import com.gardedor.stubs.StandInData
import com.gardedor.stubs.StandInManager
import com.gardedor.stubs.loadStandIn
import com.gardedor.ws.comm.AuthenticationResult
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.logIn
import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.model.connectedAgents
import com.gardedor.ws.model.getAgentStateReport
import com.gardedor.ws.profilesRegistry
import com.gardedor.ws.service
import com.gardedor.ws.standInSettings
import com.gardedor.ws.trustStandIn
import com.gardedor.ws.ui.ThreadDumpView
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.agents.AgentDetailsView
import com.gardedor.ws.ui.agents.AgentDetailsView.ClassLoaderStatus
import com.gardedor.ws.ui.agents.AgentDetailsViewChartOptionsMenuMenuControllerClosure1x1
import com.gardedor.ws.ui.agents.AgentsView
import com.gardedor.ws.ui.agents.AgentsViewInitializeSearchBarClosure
import com.gardedor.ws.ui.agents.AgentsViewOpenAgentLogsDialogClosure
import com.gardedor.ws.ui.agents.AgentsViewOpenClassLoadersDialogClosure
import com.gardedor.ws.ui.agents.AgentsViewOpenJVMPropertiesDialogClosure
import com.gardedor.ws.ui.agents.AgentsViewOpenPackagesDialogClosure
import com.gardedor.ws.ui.profiles.ActiveProfileView
import com.gardedor.ws.ui.profiles.ProfilesView
import java.io.File
import java.nio.ByteBuffer
import java.time.LocalDateTime
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.collections.transformation.FilteredList
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.TableView
import javafx.scene.control.TextArea
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** The AGENTS jobs against the stand-in Manager: live list, details, logger level, active profile and the agent queries. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class AgentsJobsTest {

    companion object {
        private lateinit var manager: StandInManager
        private lateinit var agentsView: AgentsView

        @BeforeAll
        @JvmStatic
        fun login() {
            val settings = loadStandIn(standInSettings("heartbeatSeconds" to 1)).settings
            // the data's time base is set back so that shop.batch (stop 300 s) disconnects 45 s from now
            manager = StandInManager(settings, StandInData.load(File(settings.dataFile), System.currentTimeMillis() - 255_000)).start()
            trustStandIn(settings.trustStore)
            runCatching { Platform.startup {} }
            assertEquals(AuthenticationResult.Ok, logIn(manager.port, "user"))
            service.downloadApplications().forEach { APPLICATIONS[it.id] = it }
            service.downloadProfiles().forEach { profilesRegistry[it.profileInfo.id] = it }
            fx { UiMain() }
            agentsView = controllersRegistry[UiMain.VIEW.Agents.baseName] as AgentsView
        }

        @AfterAll
        @JvmStatic
        fun stopStandIn() = manager.stop()

        private fun <T> fx(block: () -> T): T = CompletableFuture.supplyAsync(block, Platform::runLater).get(60, TimeUnit.SECONDS)

        private fun waitUntil(seconds: Int = 20, fx: Boolean = true, check: () -> Boolean) {
            val deadline = System.currentTimeMillis() + seconds * 1000
            while (!(if (fx) fx(check) else check())) {
                assertTrue(System.currentTimeMillis() < deadline, "timed out")
                Thread.sleep(200)
            }
        }
    }

    private fun node1() = connectedAgents().first { it.fullName == "shop.node1" }

    private fun texts(n: Node): List<String> = n.lookupAll(".label").mapNotNull { (it as Label).text }

    @Test
    @Order(1)
    fun `heartbeats fill the live table and an agent that goes offline leaves it`() {
        fx { agentsView.showRootView() }
        @Suppress("UNCHECKED_CAST")
        val table = agentsView.root.lookup("#agentsTable") as TableView<WSAgent>
        val names = { table.items.map { it.fullName }.toSet() }
        waitUntil { names() == setOf("shop.node1", "shop.node2", "billing.main", "shop.batch") }
        assertEquals(1840L, fx { table.items.first { it.fullName == "shop.node1" }.instrumentedMethodsCount.get() })
        waitUntil(75) { "shop.batch" !in names() }
    }

    @Test
    @Order(2)
    fun `details show the agent, fill the charts, move a chart and switch the logger level`() {
        val agent = node1()
        // in a scene, so that the titled panes' skins hold their sections
        val details = fx { AgentDetailsView(agentsView, agent).also { it.setup(); Scene(it.root).root.applyCss() } }
        waitUntil { agent.instrumentedMethods.isNotEmpty() && agent.cpuUsageData.isNotEmpty() && agent.usedMemory.isNotEmpty() }
        fx { assertTrue(texts(details.root).containsAll(listOf("shop", "node1", "GNU/Linux", "127.0.0.1:41001", "INFO"))) }

        val charts = details.root.lookup("#chartsBox") as VBox
        val cpu = details.root.lookup("#cpuPane") as StackPane
        val at = fx { charts.children.indexOf(cpu) }
        AgentDetailsViewChartOptionsMenuMenuControllerClosure1x1(charts, cpu)()
        waitUntil { charts.children.indexOf(cpu) == at - 1 }

        service.switchLoggerLevel(agent, AbstractLoggerLevel.FINE)
        waitUntil { agent.loggerLevel.get() == AbstractLoggerLevel.FINE && "FINE" in texts(details.root) }
        fx { details.onViewClosed() }
    }

    @Test
    @Order(3)
    fun `the agent's active profile opens`() {
        val profile = node1().currentProfile.get()
        assertEquals("shop web", profile.label.get())
        val shown = CompletableFuture<View>()
        Platform.runLater { (controllersRegistry[UiMain.VIEW.Profiles.baseName] as ProfilesView).getActiveProfile(profile) { shown.complete(it) } }
        assertTrue(shown.get(30, TimeUnit.SECONDS) is ActiveProfileView)
    }

    @Test
    @Order(4)
    fun `the agent queries fill their dialogs`() {
        val agent = node1()
        val log = fx { TextArea() }
        val packages = fx { ListView<String>() }
        val loaders = fx { TableView<ClassLoaderStatus>() }
        val dump = fx { ThreadDumpView(agent, LocalDateTime.now()).also { Scene(it.root).root.applyCss() } }
        fx {
            AgentsViewOpenJVMPropertiesDialogClosure(agent)()
            AgentsViewOpenAgentLogsDialogClosure(log, agent)()
            AgentsViewOpenPackagesDialogClosure(agent, packages)()
            AgentsViewOpenClassLoadersDialogClosure(agent, loaders)()
            dump.setup()
        }
        waitUntil { agent.systemProperties.get().startsWith("java.vendor=Eclipse Adoptium\njava.version=17.0.15\n") }
        waitUntil { log.text?.startsWith("INFO  agent started for shop.node1") == true }
        waitUntil { packages.items == listOf("com.shop.cart", "com.shop.db", "com.shop.web", "org.springframework.web") }
        waitUntil { loaders.items.firstOrNull() == ClassLoaderStatus("jdk.internal.loader.ClassLoaders\$AppClassLoader", "INSTRUM") }
        waitUntil { (dump.root.lookup("#dumpTable") as TableView<*>).items.size == 3 }
        fx { assertEquals("1", (dump.root.lookup("#blockedState") as Label).text) }
    }

    @Test
    fun `a FREE agent is refused a thread dump`() {
        val free = WSAgent(ApplicationInstance(AgentId("shop.job", AgentId.AgentType.FREE_AGENT)), ApplicationInstance.ConnectionId(7L))
        assertThrows(IllegalArgumentException::class.java) { service.dumpThreadsData(free) {} }
    }

    @Test
    fun `the search keeps agents whose full name holds the text, ignoring case`() {
        val agents = listOf("shop.node1", "billing.main").map { WSAgent(ApplicationInstance(AgentId(it, AgentId.AgentType.JVM_AGENT)), ApplicationInstance.ConnectionId(1L)) }
        val filtered = FilteredList(FXCollections.observableArrayList(agents))
        AgentsViewInitializeSearchBarClosure(filtered)("SHOP.")
        assertEquals(listOf("shop.node1"), filtered.map { it.fullName })
        AgentsViewInitializeSearchBarClosure(filtered)("")
        assertEquals(2, filtered.size)
    }

    @Test
    fun `the heartbeat's logger level comes from flag bits 0xE0, INFO when they hold no level`() {
        fun report(flags: Int) = ByteBuffer.allocate(200).apply {
            putLong(1L).putShort(Version.CURRENT.encoded).put(AgentId("shop.x", AgentId.AgentType.JVM_AGENT).binary)
            repeat(3) { putLong(0L) }
            putLong(0L).putLong(0L)
            repeat(5) { putLong(0L) }
            putShort(flags.toShort())
            repeat(4) { putLong(0L) }
            flip()
        }.getAgentStateReport()
        val fine = report(AbstractLoggerLevel.FINE.code or 0x06)
        assertEquals(AbstractLoggerLevel.FINE, fine.level)
        assertTrue(fine.cpuEnabled && fine.databaseAssigned && !fine.hotMethodsEnabled)
        assertEquals(AbstractLoggerLevel.INFO, report(0x01).level)
    }
}
