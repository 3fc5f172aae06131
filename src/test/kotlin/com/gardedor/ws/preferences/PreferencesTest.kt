package com.gardedor.ws.preferences

import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.ManagerConnection
import com.gardedor.ws.Session
import com.gardedor.ws.model.User
import com.gardedor.ws.service.initLogging
import com.gardedor.ws.ui.HelpView
import com.gardedor.ws.ui.preferences.UiAbout
import com.gardedor.ws.ui.preferences.UiPreferences
import com.gardedor.ws.ui.preferences.checkLatestVersion
import com.jfoenix.controls.JFXButton
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import java.util.prefs.Preferences
import javafx.application.Platform
import javafx.concurrent.Worker
import javafx.scene.Node
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.web.WebView
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** PREFERENCES, About, HELP and the new-version check; preferences live in the java.util.prefs node "gardedor". */
class PreferencesTest {

    companion object {
        private val inUse = "prefs-test-a.localhost:${ProcessHandle.current().pid()}"
        private val other = "prefs-test-b.localhost:${ProcessHandle.current().pid()}"
        private var kept: Triple<Level, String, Boolean>? = null

        @BeforeAll
        @JvmStatic
        fun setup() {
            initLogging()
            try { Platform.startup {} } catch (e: IllegalStateException) { /* toolkit already running */ }
            Session.user.set(User("prefs-test", User.Permission.ViewOnline.value))
            AppConfiguration.loadLoggerPreferences()
            kept = Triple(AppConfiguration.loggerLevel.get(), AppConfiguration.loggerDirectory.get(),
                Preferences.userRoot().node("gardedor").getBoolean("AUTOCHECK_FOR_UPDATES", false))
            AppConfiguration.autoCheckForUpdates.unbind() // a main window built by an earlier test binds it
            AppConfiguration.setConfigurationRoot("prefs-test", inUse)
        }

        @AfterAll
        @JvmStatic
        fun restore() {
            AppConfiguration.loggerLevel.set(kept!!.first)
            AppConfiguration.loggerDirectory.set(kept!!.second)
            AppConfiguration.autoCheckForUpdates.unbind()
            AppConfiguration.autoCheckForUpdates.set(kept!!.third)
            AppConfiguration.storeAppPreferences()
            listOf(inUse, other).forEach { AppConfiguration.removeConnection(it) }
            AppConfiguration.connections.removeIf { it.address == inUse || it.address == other }
        }

        fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + seconds * 1000L
            while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        }

        fun <T> fx(block: () -> T): T = CompletableFuture.supplyAsync(block, Platform::runLater).get(30, TimeUnit.SECONDS)

        fun texts(node: Node): List<String> = node.lookupAll(".label").mapNotNull { (it as? Label)?.text }
    }

    @Test
    fun `preferences are stored in the gardedor node and read back at the next start`() {
        val dir = Files.createTempDirectory("prefs-test").toFile()
        AppConfiguration.autoCheckForUpdates.unbind()
        AppConfiguration.autoCheckForUpdates.set(true)
        AppConfiguration.loggerLevel.set(Level.FINE)
        AppConfiguration.loggerDirectory.set(dir.path)
        AppConfiguration.storeAppPreferences()
        assertEquals("FINE", Preferences.userRoot().node("gardedor/logger").get("LEVEL", null))

        AppConfiguration.autoCheckForUpdates.set(false)
        AppConfiguration.loggerLevel.set(Level.SEVERE)
        AppConfiguration.loadConnections()
        AppConfiguration.loadLoggerPreferences()
        AppConfiguration.setConfigurationRoot("prefs-test", inUse)
        assertTrue(AppConfiguration.autoCheckForUpdates.get())
        assertEquals(Level.FINE, AppConfiguration.loggerLevel.get())
        assertEquals(dir.path, AppConfiguration.loggerDirectory.get())
        assertTrue(ManagerConnection("prefs-test", inUse) in AppConfiguration.connections)
    }

    @Test
    fun `saving the logger applies its level and directory`() {
        val dir = Files.createTempDirectory("prefs-logger").toFile()
        AppConfiguration.loggerLevel.set(Level.INFO)
        val view = fx { UiPreferences() }
        fx {
            @Suppress("UNCHECKED_CAST")
            (view.root.lookup("#llevel") as ComboBox<Level>).selectionModel.select(Level.WARNING)
            view.loggerDirectory.text = dir.path
            view.saveLogger()
        }
        assertEquals(Level.WARNING, Logger.getLogger("FW").level)
        assertTrue(File(dir, "workstation.0.log").exists())
    }

    @Test
    fun `the connection in use is kept, another one is removed after confirmation`() {
        AppConfiguration.autoCheckForUpdates.unbind()
        AppConfiguration.setConfigurationRoot("prefs-test", inUse)
        AppConfiguration.storeConnection("prefs-other", other)
        val view = fx { UiPreferences() }
        val table = view.connectionsTable
        fx { table.selectionModel.select(table.items.first { it.address == inUse }); view.removeConnection() }
        assertTrue(fx { texts(view.root) }.any { it.startsWith("Unable to remove the selected connection") })

        fx { table.selectionModel.select(table.items.first { it.address == other }); view.removeConnection() }
        fx { view.root.lookupAll(".button").first { it is JFXButton && it.text == "Remove" }.let { (it as JFXButton).fire() } }
        assertEquals(listOf(inUse), fx { table.items.map { it.address }.filter { it == inUse || it == other } })
        assertFalse(Preferences.userRoot().node("gardedor/CONNECTIONS").nodeExists(other))
    }

    @Test
    fun `About names the Java runtime and the system`() {
        val about = fx { UiAbout() }
        assertEquals("${System.getProperty("java.runtime.name")} ${System.getProperty("java.runtime.version")}",
            fx { (about.root.lookup("#runtime") as Label).text })
        assertTrue(fx { (about.root.lookup("#system") as Label).text }.startsWith(System.getProperty("os.name")))
    }

    @Test
    fun `HELP with no network ends in the WebView's own failure`() {
        val help = fx { HelpView() }
        val web = fx { help.root.lookup("#uiWeb") as WebView }
        waitFor(60) { fx { web.engine.loadWorker.state } == Worker.State.FAILED }
        assertEquals(Worker.State.FAILED, fx { web.engine.loadWorker.state })
    }

    @Test
    fun `the new-version check with no answering server reports no version`() {
        val answer = CompletableFuture<String?>()
        checkLatestVersion { answer.complete(it) }
        assertNull(answer.get(60, TimeUnit.SECONDS))
    }
}
