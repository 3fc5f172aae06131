/*
 * Process-wide state shared by every view and service: the i18n bundle and thread-safe registries
 * of services, controllers, views, profiles, configurations, databases, fonts and snapshots. It
 * also holds the stage, application instance and shift flag that Main assigns during start(). The
 * helpers here read those fields with !! or unchecked casts, so they only work after Main.start
 * has run.
 */
package com.gardedor.ws

import com.gardedor.ws.fdbc.database.Database
import com.gardedor.ws.model.Galaxy
import com.gardedor.ws.model.SuperConfiguration
import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.service.DataService
import com.gardedor.ws.service.DatabaseService
import com.gardedor.ws.service.ManagerService
import com.gardedor.ws.service.SnapshotObservable
import com.gardedor.ws.ui.UIAbout
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.View

import java.util.Locale
import java.util.ResourceBundle
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.text.Font
import javafx.stage.Modality
import javafx.stage.Stage

// Global registries
val i18Bundle = ResourceBundle.getBundle("Bundle", Locale.getDefault())

val serviceRegistry = ConcurrentHashMap<String, Any>()

val controllersRegistry = ConcurrentHashMap<String, View>()

val mainViewsRegistry = ConcurrentHashMap<UiMain.VIEW, Parent>()

val profilesRegistry = ConcurrentHashMap<UUID, SuperProfile>()

// Registries of the older generation: configurations by id, galaxies (agent groups watched online),
// connected databases by database id, fonts by name, online snapshots by agent id
val configurationsRegistry = ConcurrentHashMap<UUID, SuperConfiguration>()

val galaxiesRegistry: ObservableList<Galaxy> = FXCollections.observableArrayList()

val databasesRegistry = ConcurrentHashMap<String, Database>()

/**
 * Lazy, so the Arial font at the default size is first created on first access rather than at
 * class load.
 */
val fontsRegistry: ConcurrentHashMap<String, Font> by lazy { ConcurrentHashMap(mapOf("ARIAL" to Font.font("Arial", Font.getDefault().size))) }

internal val snapshotData = ConcurrentHashMap<Long, SnapshotObservable>()

// The older generation's Manager and database facades
val managerService = ManagerService()
val databaseService = DatabaseService()

/**
 * Reads the entry Main.start stores under "DEFAULT SOUND"; the cast fails if it has not been
 * registered.
 */
fun defaultSoundFileUri() = serviceRegistry[defaultSoundId] as String

/**
 * The primaryStage property already compiles to a JVM method getPrimaryStage(), so this function
 * is renamed to avoid a signature clash.
 */
@JvmName("mainStageInstance")
fun getPrimaryStage() = mainStage!!
/**
 * Throws NullPointerException if read before Main.start assigns mainStage.
 */
val primaryStage: Stage get() = mainStage!!

fun css(cssFile: String): String = Main::class.java.getResource(cssFile).toExternalForm()

fun openWebBrowser(url: String) = mainInstance!!.hostServices.showDocument(url)

fun primaryStageToFront() = primaryStage.toFront()

// Shows the About view in a dialog over the main window
fun showAbout() {
    val about = UIAbout()
    Stage().apply {
        initOwner(primaryStage)
        // Window-modal: input to the primary stage is blocked while the About dialog is open, but
        // show() returns at once.
        initModality(Modality.WINDOW_MODAL)
        title = i18Bundle.getString("product.name")
        isResizable = false
        scene = Scene(about.root).apply { stylesheets.add(css("/css/material.css")) }
        show()
    }
}

val isGlobalShiftDown get() = globalShiftDown
/**
 * Unchecked casts; each getter throws if its registry entry is missing or of another type.
 */
val mainController get() = controllersRegistry["MAIN_CONTROLLER"] as UiMain
val service get() = serviceRegistry["ManagerService"] as DataService

/* Global properties */
internal var mainStage: Stage? = null
internal var mainInstance: Main? = null
internal var globalShiftDown = false
private const val defaultSoundId = "DEFAULT SOUND"
