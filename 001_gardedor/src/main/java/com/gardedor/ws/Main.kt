/*
 * Starts the JavaFX workstation application. It first registers the data service and the default
 * alarm sound in the shared service registry. It then blocks on a modal login window and builds
 * the main window only after that window is hidden. Closing the login window ends the process.
 * Closing the main window is intercepted, so the user must confirm before the application exits.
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
import javafx.scene.Scene
import javafx.stage.Stage
import javafx.stage.StageStyle

class Main : Application() {
	/**
	 * Resolves the bundled alarm sound to a URI string. A fallback is stored when the resource is
	 * absent, so the registry never receives null.
	 */
	private val defaultSound = javaClass.getResource("/img/alarm.mp3")?.toURI()?.toString() ?: ""
	/**
	 * Lazy, so the login stage is built on first access inside start, on the JavaFX application
	 * thread after the toolkit is running.
	 */
	private val logonStage by lazy { createLogonStage() }

	override fun start(primaryStage: Stage) {
		try {
			mainInstance = this
			Thread.currentThread().name = "[FLP] main"
			info("\n\nStarting Workstation...")
			serviceRegistry["ManagerService"] = DataService()
			serviceRegistry["DEFAULT SOUND"] = defaultSound
			mainStage = primaryStage
			// Blocks until the login stage is hidden. Everything below runs only after a
			// successful login, because closing that stage exits the JVM.
			logonStage.showAndWait()
			primaryStage.setOnCloseRequest {
				// Consuming the event keeps the window open; only the confirmation dialog can end
				// the application.
				it.consume()
				onExitApplicationRequest()
			}

			val mainController = UiMain()
			mainController.startScheduler()
			val scene = Scene(mainController.root)
			scene.stylesheets.add(javaClass.getResource("/css/material.css").toExternalForm())
			primaryStage.scene = scene
			// Index 0 is taken as width and index 1 as height.
			val psize = AppConfiguration.primaryStageSize
			primaryStage.centerOnScreen()
			primaryStage.width = psize[0]
			primaryStage.height = psize[1]
			primaryStage.minWidth = 1100.0
			primaryStage.minHeight = 800.0
			primaryStage.title = i18Bundle.getString("product.name")
			// Tracks whether Shift is held, so other code can read it through the shared flag; any
			// key release clears it.
			primaryStage.scene.setOnKeyPressed { ke -> globalShiftDown = ke.isShiftDown }
			primaryStage.scene.setOnKeyReleased { _ -> globalShiftDown = false }
			primaryStage.setOnShown { mainController.onWindowShown() }
			primaryStage.show()
		} catch (e: IOException) {
			severe(e = e)
		}
	}

	private fun onExitApplicationRequest() {
		// Requires a UiMain registered under MAIN_CONTROLLER before any close request, or the cast
		// throws.
		val mwu = controllersRegistry["MAIN_CONTROLLER"] as UiMain
		val confirm = UiAlert(
			mwu.rootStack,
			"Exit Application",
			"Are you sure you want to exit the application?",
			UiAlert.Type.Confirmation,
			"No"
		)
		// "No" is the dismiss label passed above; only "Yes" runs the exit closure.
		confirm.addAction("Yes", action = MainOnExitApplicationRequestClosure)
		confirm.show()
	}

	/**
	 * Creates the stage hosting the login view
	 */
	private fun createLogonStage(): Stage {
		val logon = LoginView()
		
		val scene = Scene(logon.root)
		scene.stylesheets.add(javaClass.getResource("/css/material.css").toExternalForm())
		val stage = Stage(StageStyle.DECORATED)
		stage.width = 780.0
		stage.height = 620.0
		stage.alwaysOnTop = true
		stage.title = i18Bundle.getString("product.name")
		stage.scene = scene
		stage.centerOnScreen()
		stage.isResizable = false
		stage.setOnCloseRequest { _ ->
			System.exit(0)
			// Reached only if System.exit returns, which turns that case into an error instead of
			// leaving the login window open.
			throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
		}
		return stage
	}

	companion object {
		@JvmStatic
		fun main(args: Array<String>) {
			// Logging is set up before launch, so the startup messages from start are recorded.
			initLogging()
			launch(Main::class.java, *args)
		}
	}
}
