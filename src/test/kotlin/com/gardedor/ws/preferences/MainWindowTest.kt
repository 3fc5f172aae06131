package com.gardedor.ws.preferences

import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.comm.AuthenticationResult
import com.gardedor.ws.launchStandIn
import com.gardedor.ws.logIn
import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.connectedAgents
import com.gardedor.ws.service
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.preferences.PreferencesTest.Companion.fx
import com.gardedor.ws.preferences.PreferencesTest.Companion.texts
import com.gardedor.ws.preferences.PreferencesTest.Companion.waitFor
import javafx.application.Platform
import javafx.scene.control.Label
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The main window's status bar and its "Connection lost" alert, logged in to the stand-in Manager. */
class MainWindowTest {

    @Test
    fun `the status bar refreshes and a stopped Manager brings the Connection lost alert`() {
        val manager = launchStandIn()
                assertEquals(AuthenticationResult.Ok, logIn(manager.port, "user"))
        service.downloadApplications().forEach { APPLICATIONS[it.id] = it }
        service.downloadProfiles()
        try { Platform.startup {} } catch (e: IllegalStateException) { /* toolkit already running */ }

        AppConfiguration.currentConnection.set("main-window-test")
        val main = fx { UiMain() }
        main.startScheduler()
        fun label(id: String) = fx { (main.root.lookup("#$id") as Label).text ?: "" }
        waitFor { label("memoryUsageLabel").endsWith("B") && label("errorsCount").isNotEmpty() }
        assertEquals("logged as: user", label("loggedAs"))
        assertEquals("main-window-test", label("connection"))
        waitFor { connectedAgents().any { it.lastStatusUpdateReceivedAgo.get() > 0 } }
        assertTrue(connectedAgents().any { it.lastStatusUpdateReceivedAgo.get() > 0 })

        manager.stop()
        waitFor { "Connection lost" in fx { texts(main.rootStack) } }
        assertTrue("Connection lost" in fx { texts(main.rootStack) })
    }
}
