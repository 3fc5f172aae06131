/*
 * Keeps the map of open online windows and opens, deletes and auto-launches them. New windows are
 * built on the JavaFX thread through Platform.runLater.
 */
@file:JvmName("OnlineWindowKt")

package com.gardedor.ws.ui.online

import com.gardedor.ws.galaxiesRegistry
import com.gardedor.ws.model.Galaxy
import javafx.application.Platform

// Open online windows, keyed by their galaxy
val onlineWindows: MutableMap<Galaxy, OnlineWindow> = LinkedHashMap()

/**
 * Unlike a close request, this also removes the galaxy from galaxiesRegistry.
 */
fun deleteOnlineWindow(s: OnlineWindow) {
	galaxiesRegistry.remove(s.galaxy)
	onlineWindows.remove(s.galaxy)
	s.titleProperty().unbind()
	s.onlineUI.destroy()
	s.close()
}

fun launchGalaxiesAtStart() {
	galaxiesRegistry.filter { it.launchAtStart }.forEach { openOnlineWindow(it) }
}

fun openOnlineWindow(galaxy: Galaxy) {
	Platform.runLater(object : Runnable {
		override fun run() {
			val stage = OnlineWindow(galaxy)
			onlineWindows.put(galaxy, stage)
			stage.show()
		}
	})
}
