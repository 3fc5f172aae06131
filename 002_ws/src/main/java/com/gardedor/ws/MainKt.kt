package com.gardedor.ws

import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.service.DataService
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.View

import java.util.Locale
import java.util.ResourceBundle
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import javafx.scene.Parent
import javafx.stage.Stage

// Global registries
val i18Bundle = ResourceBundle.getBundle("Bundle", Locale.getDefault())

val serviceRegistry = ConcurrentHashMap<String, Any>()

val controllersRegistry = ConcurrentHashMap<String, View>()

val mainViewsRegistry = ConcurrentHashMap<UiMain.VIEW, Parent>()

val profilesRegistry = ConcurrentHashMap<UUID, SuperProfile>()

fun defaultSoundFileUri() = serviceRegistry[defaultSoundId] as String

@JvmName("mainStageInstance")
fun getPrimaryStage() = mainStage!!
val primaryStage: Stage get() = mainStage!!

fun css(cssFile: String): String = Main::class.java.getResource(cssFile).toExternalForm()

fun openWebBrowser(url: String) = mainInstance!!.hostServices.showDocument(url)

val isGlobalShiftDown get() = globalShiftDown
val mainController get() = controllersRegistry["MAIN_CONTROLLER"] as UiMain
val service get() = serviceRegistry["ManagerService"] as DataService

/* Global properties */
internal var mainStage: Stage? = null
internal var mainInstance: Main? = null
internal var globalShiftDown = false
private const val defaultSoundId = "DEFAULT SOUND"
