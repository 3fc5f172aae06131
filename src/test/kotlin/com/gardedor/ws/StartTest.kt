package com.gardedor.ws

import com.gardedor.stubs.StandInManager
import com.gardedor.ws.service.DataService
import com.gardedor.ws.ui.LoginView
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.actions
import com.jfoenix.controls.JFXComboBox
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.Stage
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The start job: LoginView's own login task against the stand-in Manager, then the main window of the user's mode. */
class StartTest {

    companion object {
        private lateinit var manager: StandInManager

        @BeforeAll
        @JvmStatic
        fun startStandIn() {
            manager = launchStandIn()
            runCatching { Platform.startup {} } // the toolkit may already run for another test
            Platform.setImplicitExit(false) // the login stage closes before the main window opens
        }

        @AfterAll
        @JvmStatic
        fun stopStandIn() = manager.stop()
    }

    private fun <T> fx(block: () -> T): T = CompletableFuture.supplyAsync(block, Platform::runLater).get(60, TimeUnit.SECONDS)

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(100)
    }

    private fun scene(root: Parent) = Scene(root).apply { stylesheets.add(javaClass.getResource("/css/material.css")!!.toExternalForm()) }

    /** Shows the login stage as Main does, fills its fields and fires CONNECT; returns the stage and its root. */
    private fun login(username: String, password: String, admin: Boolean): Pair<Stage, Node> = fx {
        serviceRegistry["ManagerService"] = DataService()
        // a main window built before (one login per process in the program) binds these to its preferences
        AppConfiguration.apply { listOf(autoCheckForUpdates, soundEnabled, onlineMonitoringEnabled).forEach { it.unbind() } }
        val root = LoginView().root
        val stage = Stage().apply { scene = scene(root); show() }
        fun <T> field(id: String) = root.lookup("#$id") as T
        field<JFXComboBox<String>>("connectionID").apply { editor.text = "start-test"; value = "start-test" }
        field<TextField>("connectionIP").text = "localhost:${manager.port}"
        field<TextField>("usernameInput").text = username
        field<TextField>("passwordInput").text = password
        field<CheckBox>("adminMode").isSelected = admin
        val connect = field<Button>("connectBtn")
        assertTrue(!connect.isDisable)
        connect.fire()
        stage to root
    }

    /** Builds the main controller as Main.start does and returns the texts of the side menu's top buttons. */
    private fun mainSideMenu(): List<String> {
        val (stage, main) = fx {
            actions.clear() // the side menu's buttons of a main window built before
            val main = UiMain()
            Stage().apply { scene = scene(main.root); show() } to main
        }
        repeat(2) { fx {} } // the initial view is changed to, then shown, in two later FX-thread turns
        return fx {
            stage.close()
            (main.root.lookup("#topButtons") as VBox).children.map { ((it as StackPane).children[0] as Button).text }
        }
    }

    @Test
    fun `user logs in through the login window and gets the normal side menu`() {
        val (stage, _) = login("user", "user", admin = false)
        waitFor { !fx { stage.isShowing } }
        assertTrue(!fx { stage.isShowing })
        assertEquals("user", Session.user.get().username)
        assertTrue(!AppConfiguration.adminModeSelected.get())
        val menu = mainSideMenu()
        assertEquals("INSPECT", menu.first())
        assertTrue("SERVER" !in menu)
    }

    @Test
    fun `admin logs in in administration mode and gets SERVER, USERS, SETTINGS`() {
        val (stage, _) = login("admin", "admin", admin = true)
        waitFor { !fx { stage.isShowing } }
        assertTrue(!fx { stage.isShowing })
        assertEquals("admin", Session.user.get().username)
        assertEquals(listOf("SERVER", "USERS", "SETTINGS"), mainSideMenu())
    }

    @Test
    fun `a wrong password is refused in the login window, a retry logs in to the connection then chosen`() {
        val (stage, root) = login("user", "wrong", admin = false)
        val info = root.lookup("#infoLabel") as Label
        waitFor { fx { !info.textProperty().isBound && info.text == "Authentication failed." } }
        assertEquals("Authentication failed.", fx { info.text })
        assertTrue(fx { stage.isShowing && !(root.lookup("#connectBtn") as Button).isDisable })

        fx {
            (root.lookup("#connectionID") as JFXComboBox<String>).apply { editor.text = "retry-test"; value = "retry-test" }
            (root.lookup("#connectionIP") as TextField).text = "localhost:${manager.port}"
            (root.lookup("#passwordInput") as TextField).text = "user"
            (root.lookup("#connectBtn") as Button).fire()
        }
        waitFor { !fx { stage.isShowing } }
        assertTrue(AppConfiguration.currentConnection.get().startsWith("retry-test["))
    }
}
