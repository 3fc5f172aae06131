package com.gardedor.ws.online

import com.gardedor.stubs.StandInManager
import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.Session
import com.gardedor.ws.comm.AuthenticationResult
import com.gardedor.ws.comm.handleOnlineData
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.launchStandIn
import com.gardedor.ws.logIn
import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.FaultSensitivity
import com.gardedor.ws.model.FaultSetting
import com.gardedor.ws.service
import com.gardedor.ws.serviceRegistry
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.common.playSound
import com.gardedor.ws.ui.online.FaultLogView
import com.gardedor.ws.ui.online.FaultsView
import com.gardedor.ws.ui.online.UiOnlineSettings
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.control.CheckBox
import javafx.scene.control.TextField
import javafx.scene.layout.StackPane
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The SDD (online monitoring) jobs against the stand-in Manager, and the rules they rest on. */
class OnlineJobsTest {

    companion object {
        private lateinit var manager: StandInManager
        private lateinit var faults: FaultsView

        @BeforeAll
        @JvmStatic
        fun startStandIn() {
            manager = launchStandIn("onlineSeconds" to 1)
            runCatching { Platform.startup {} }
            // the default alarm sound, as Main registers it at start
            serviceRegistry["DEFAULT SOUND"] = OnlineJobsTest::class.java.getResource("/img/alarm.mp3")!!.toURI().toString()
            assertEquals(AuthenticationResult.Ok, logIn(manager.port, "user"))
            service.downloadApplications().forEach { APPLICATIONS[it.id] = it }
            service.downloadProfiles()
            faults = CompletableFuture.supplyAsync({ FaultsView() }, Platform::runLater).get(30, TimeUnit.SECONDS)
            controllersRegistry[UiMain.VIEW.Online.baseName] = faults
        }

        @AfterAll
        @JvmStatic
        fun stopStandIn() = manager.stop()
    }

    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val f = CompletableFuture<T>()
        start { f.complete(it) }
        return f.get(20, TimeUnit.SECONDS)
    }

    private fun waitUntil(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!check() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(check())
    }

    private val shop get() = APPLICATIONS.values.first { it.name == "shop" }

    @Test
    fun `subscribing brings the applications' online data onto the board`() {
        assertTrue(await<Boolean> { done -> service.subscribeToOnlineDataService(true) { _, ok -> done(ok) } })
        waitUntil { Session.onlineApps.any { it.application.name == "shop" } }
        assertTrue(await<Boolean> { done -> service.subscribeToOnlineDataService(false) { _, ok -> done(ok) } })
    }

    @Test
    fun `an online record gives the level percentages and an event fires the alarm`() {
        val record = ByteBuffer.allocate(45).putLong(shop.id.value).putLong(3).putLong(40).putLong(4)
            .putInt(2).putInt(1).putInt(1).put(1).flip()
        handleOnlineData(record)
        val app = Session.onlineApps.first { it.application.name == "shop" }
        assertEquals(listOf(50, 25, 25), listOf(app.level0Percentage.get(), app.level1Percentage.get(), app.level2Percentage.get()))
        assertEquals(10, app.exceptionsPercentage())
        assertTrue(app.isAlertNotificationVisible.get())
        waitUntil { app.recentEventsCount.get() >= 1 }

        handleOnlineData(ByteBuffer.allocate(45).putLong(shop.id.value).putLong(0).putLong(0).putLong(0)
            .putInt(0).putInt(0).putInt(0).put(0).flip())
        assertFalse(app.isAlertNotificationVisible.get())
        assertEquals(0, app.level2Percentage.get())
    }

    @Test
    fun `thresholds are saved and read back`() {
        val setting = FaultSetting(shop.id, 3, 9, FaultSensitivity.LOW, "user", "^b.*")
        await<FaultSetting> { done -> service.saveFaultSetting(setting) { _, s -> done(s) } }
        val all = await<List<FaultSetting>> { done -> service.getAllFaultSettings { _, l -> done(l) } }
        assertEquals(setting, all.first { it.applicationId == shop.id })
    }

    @Test
    fun `exception aliases are added, edited and deleted`() {
        service.saveExceptionAlias("java.io.IOException", "disk trouble")
        waitUntil { aliases()["java.io.IOException"] == "disk trouble" }
        service.updateExceptionAlias("java.io.IOException", "java.io.EOFException", "file cut short")
        waitUntil { aliases()["java.io.EOFException"] == "file cut short" && "java.io.IOException" !in aliases() }
        service.deleteExceptionAlias("java.io.EOFException")
        waitUntil { "java.io.EOFException" !in aliases() }
        assertTrue(aliases().size >= 2)
    }

    private fun aliases() = await<Map<String, String>> { done -> service.getAllExceptionAliases { _, m -> done(m) } }

    @Test
    fun `the fault log lists events, deletes one and clears all`() {
        val events = await<List<*>> { done -> service.getAllAlertEvents(shop.id) { _, l -> done(l) } }
        assertTrue(events.size >= 2)
        val first = await<List<com.gardedor.ws.model.FaultEvent>> { done -> service.getAllAlertEvents(shop.id) { _, l -> done(l) } }.first()
        service.deleteAlertEvent(first.faultId)
        waitUntil { events().size == events.size - 1 }
        service.deleteApplicationAlertEvents(shop.id)
        waitUntil { events().isEmpty() }
    }

    @Test
    fun `clearing the symptom log empties its list and the Manager's events`() {
        val billing = APPLICATIONS.values.first { it.name == "billing" }
        val app = faults.addApplicationIfAbsent(billing)
        val log = CompletableFuture.supplyAsync({ FaultLogView(faults, StackPane(), app).also { it.show() } }, Platform::runLater).get(30, TimeUnit.SECONDS)
        waitUntil { log.uiSymptoms.items.isNotEmpty() }
        Platform.runLater { log.clearAllEvents() }
        waitUntil { log.uiSymptoms.items.isEmpty() }
        waitUntil { await<List<*>> { done -> service.getAllAlertEvents(billing.id) { _, l -> done(l) } }.isEmpty() }
    }

    @Test
    fun `the online settings show the chosen sound file`() {
        AppConfiguration.soundFilePath.set("/tmp/alarm.wav")
        val view = CompletableFuture.supplyAsync({ UiOnlineSettings(StackPane()) }, Platform::runLater).get(30, TimeUnit.SECONDS)
        AppConfiguration.soundEnabled.unbind()
        AppConfiguration.onlineMonitoringEnabled.unbind()
        assertEquals("/tmp/alarm.wav", (view.root.lookup(".text-field") as TextField).text)
        assertFalse((view.root.lookup(".check-box") as CheckBox).isSelected)
        AppConfiguration.soundFilePath.set("")
    }

    private fun events() = await<List<*>> { done -> service.getAllAlertEvents(shop.id) { _, l -> done(l) } }

    @Test
    fun `without a sound device the test sound ends in the code's own error path`() {
        AppConfiguration.soundEnabled.set(true)
        AppConfiguration.soundFilePath.set("")
        playSound()
        CompletableFuture.supplyAsync({ true }, Platform::runLater).get(10, TimeUnit.SECONDS)
    }
}
