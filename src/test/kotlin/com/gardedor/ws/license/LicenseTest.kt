package com.gardedor.ws.license

import com.gardedor.stubs.StandInManager
import com.gardedor.ws.Session
import com.gardedor.ws.comm.AuthenticationResult
import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.extensions.string
import com.gardedor.ws.launchStandIn
import com.gardedor.ws.logIn
import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.License
import com.gardedor.ws.service
import com.gardedor.ws.ui.UiLicense
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.TextField
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The LICENSE screen against the stand-in Manager, which holds no licence: it grants no agents. */
class LicenseTest {

    companion object {
        private lateinit var manager: StandInManager

        @BeforeAll
        @JvmStatic
        fun login() {
            manager = launchStandIn()
                        assertEquals(AuthenticationResult.Ok, logIn(manager.port, "user"))
            service.downloadApplications().forEach { APPLICATIONS[it.id] = it }
            try { Platform.startup {} } catch (e: IllegalStateException) { /* toolkit already running */ }
        }

        @AfterAll
        @JvmStatic
        fun stop() = manager.stop()

        fun waitFor(condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 20_000
            while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        }

        fun <T> fx(block: () -> T): T = CompletableFuture.supplyAsync(block, Platform::runLater).get(30, TimeUnit.SECONDS)

        fun texts(node: Node): List<String> = node.lookupAll(".label").mapNotNull { (it as? Label)?.text }
    }

    private fun shownLicense(): UiLicense {
        val view = fx { UiLicense() }
        fx { view.onShown() }
        waitFor { fx { view.mapping.size } == APPLICATIONS.size }
        return view
    }

    @Test
    fun `LICENSE shows the licence, every application with its slots, and filters them`() {
        val view = shownLicense()
        val license = Session.license.get()
        assertEquals("UNLICENSED", license.id)
        assertEquals(license.validTo!!.string(), fx { view.validDate.text })
        assertEquals("unlimited", fx { view.availableSlots.text })
        assertEquals(APPLICATIONS.values.map { it.name }.sorted(), fx { view.mapping.map { it.app.name } })
        assertTrue(view.mapping.all { it.slots == 0 })

        fx { (view.root.lookup("#uiSearchEntry") as TextField).text = "bill" }
        waitFor { fx { (view.root.lookup("#mappingList") as ListView<*>).items.size } == 1 }
        assertEquals("billing", fx { ((view.root.lookup("#mappingList") as ListView<*>).items[0] as UiLicense.LicenseMapping).app.name })
    }

    @Test
    fun `more slots than the licence's agents are refused before anything is sent`() {
        val view = shownLicense()
        fx { view.mapping[0].slots = 1; view.saveLicense() }
        assertTrue(fx { texts(view.root) }.any { it.startsWith("Too many assigned agents") })

        val stored = CompletableFuture<Int>()
        service.getLicenseMapping { _, m -> stored.complete(m!!.second.size) }
        assertEquals(0, stored.get(20, TimeUnit.SECONDS))
    }

    @Test
    fun `a mapping the Manager refuses comes back with no licence`() {
        val answer = CompletableFuture<Pair<ResponseResult, License?>>()
        service.uploadLicenseMapping(mapOf(APPLICATIONS.values.first() to 1), callback = { r, l -> answer.complete(r to l) })
        val (result, license) = answer.get(20, TimeUnit.SECONDS)
        assertTrue(result != ResponseResult.SUCCESS)
        assertNull(license)
    }
}
