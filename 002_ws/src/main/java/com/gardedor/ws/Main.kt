/*
 * Starts the JavaFX desktop application. It shows a modal login window first and then builds the
 * main window. Before that, it registers the data service and default alarm sound in the global
 * registries. Closing the main window only asks for confirmation; choosing "Yes" saves preferences
 * and the window size, then ends the process.
 */
package com.gardedor.ws

import com.gardedor.ws.service.DataService
import com.gardedor.ws.service.info
import com.gardedor.ws.service.initLogging
import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.LoginView
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.common.UiAlert

import java.io.IOException

import javafx.application.Application
import javafx.application.Platform
import javafx.scene.Scene
import javafx.stage.Stage
import javafx.stage.StageStyle

import kotlin.system.exitProcess

class Main : Application() {

    /**
     * The bundled alarm's URI as a string, or an empty string if the resource is not found.
     */
    private val defaultSound = javaClass.getResource("/img/alarm.mp3")?.toURI()?.toString() ?: ""

    /**
     * Built on first use inside start(), so the login view is only created once the JavaFX toolkit
     * is running.
     */
    private val logonStage: Stage by lazy {
        val logon = LoginView()
        val scene = Scene(logon.root)
        scene.stylesheets.add(javaClass.getResource("/css/material.css").toExternalForm())
        Stage(StageStyle.DECORATED).apply {
            width = 780.0
            height = 620.0
            isAlwaysOnTop = true
            title = i18Bundle.getString("product.name")
            this.scene = scene
            centerOnScreen()
            isResizable = false
            // Closing the login window ends the whole process, so the main window is never
            // reached.
            setOnCloseRequest { exitProcess(0) }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Logging is set up before launch(), which blocks until the application exits.
            initLogging()
            launch(Main::class.java, *args)
        }
    }

    override fun start(primaryStage: Stage) {
        try {
            // Assigned first so openWebBrowser and other global helpers can reach hostServices
            // during and after startup.
            mainInstance = this
            Thread.currentThread().name = "[FLP] main"
            info("\n\nStarting Workstation...")

            // add services to registry
            serviceRegistry.apply {
                // These keys must match the lookups in the service getter and in
                // defaultSoundFileUri; each throws if its entry is missing.
                put("ManagerService", DataService())
                put("DEFAULT SOUND", defaultSound)
            }

            mainStage = primaryStage
            // Blocks until the login window closes, so none of the main window is built before
            // login finishes.
            logonStage.showAndWait()

            // Ask before closing application
            primaryStage.setOnCloseRequest {
                // Consuming the event keeps the window open; exiting happens only through the
                // confirmation dialog.
                it.consume()
                onExitApplicationRequest()
            }

            val mainController = UiMain().apply { startScheduler() }
            val scene = Scene(mainController.root)
            scene.stylesheets.add(javaClass.getResource("/css/material.css").toExternalForm())
            primaryStage.apply {
                setScene(scene)
                // Index 0 is taken as the width and index 1 as the height.
                val psize = AppConfiguration.primaryStageSize
                centerOnScreen()
                width = psize[0]
                height = psize[1]
                minWidth = 1100.0
                minHeight = 800.0
                title = i18Bundle.getString("product.name")
                // Pressing any key records the shift state, and releasing any key clears it, so
                // the flag can drop while shift is still held.
                scene.setOnKeyPressed { globalShiftDown = it.isShiftDown }
                scene.setOnKeyReleased { globalShiftDown = false }
                setOnShown { mainController.onWindowShown() }
                show()
            }
        } catch (e: IOException) { severe(e = e) }
    }

    private fun onExitApplicationRequest() {
        // The cast throws if no UiMain is registered under MAIN_CONTROLLER.
        val mwu = controllersRegistry["MAIN_CONTROLLER"] as UiMain
        UiAlert(
            mwu.rootStack, "Exit Application",
            "Are you sure you want to exit the application?", UiAlert.Type.Confirmation, "No"
        ).apply {
            addAction("Yes") {
                // Preferences and window size are written before Platform.exit and exitProcess,
                // which would otherwise end the process before anything is saved.
                AppConfiguration.storeAppPreferences()
                AppConfiguration.storePrimaryStageSize(mainStage!!.width, mainStage!!.height)
                Platform.exit()
                exitProcess(0)
            }
        }.show()
    }
}
