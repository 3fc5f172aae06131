package com.gardedor.ws

import com.gardedor.stubs.StandInManager
import com.gardedor.stubs.loadStandIn
import com.gardedor.ws.comm.AuthenticationResult
import com.gardedor.ws.comm.authResult
import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.service.DataService
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.actions
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The start job: logging in to the stand-in Manager through the Workstation's own client code, as LoginView does. */
class StartTest {

    companion object {
        private lateinit var manager: StandInManager

        @BeforeAll
        @JvmStatic
        fun startStandIn() {
            val settings = File.createTempFile("standin-settings", ".json").apply { deleteOnExit() }
            settings.writeText(File("stubs/standin-settings.json").readText().replace(Regex("\"port\"\\s*:\\s*\\d+"), "\"port\": 0"))
            manager = loadStandIn(settings).start()
            System.setProperty("javax.net.ssl.trustStore", File(manager.settings.trustStore).absolutePath)
        }

        @AfterAll
        @JvmStatic
        fun stopStandIn() = manager.stop()
    }

    private fun login(username: String, password: String): AuthenticationResult? {
        AppConfiguration.adminModeSelected.set(false)
        Session.userName.set(username)
        serviceRegistry["ManagerService"] = DataService()
        service.authenticate("localhost", manager.port, username, password)
        val deadline = System.currentTimeMillis() + 20_000
        while (authResult.get() == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
        return authResult.get()
    }

    @Test
    fun `user logs in, gets the applications and the main window with the normal side menu`() {
        assertEquals(AuthenticationResult.Ok, login("user", "user"))
        assertEquals("user", Session.user.get().username)
        service.downloadApplications().forEach { APPLICATIONS[it.id] = it }
        assertTrue(APPLICATIONS.isNotEmpty())

        runCatching { Platform.startup {} } // the toolkit may already run for another test
        actions.clear()
        CompletableFuture.supplyAsync({ UiMain() }, Platform::runLater).get(60, TimeUnit.SECONDS)
        assertEquals(UiMain.VIEW.Inspector, actions.first().view)
        assertTrue(UiMain.VIEW.values().all { controllersRegistry[it.baseName] != null })
    }

    @Test
    fun `a wrong password is refused`() {
        assertEquals(AuthenticationResult.InvalidPassword, login("user", "wrong"))
    }
}
