/*
 * A non-modal JavaFX window that hosts a UIOnlineStage for one galaxy. It opens at the size stored
 * in galaxy.stageSize and binds its title to the galaxy identifier. On a close request it writes
 * the size back, unbinds the title, destroys the UI and drops itself from onlineWindows. Key
 * handlers track whether Shift is held.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.css
import com.gardedor.ws.model.Galaxy
import javafx.event.EventHandler
import javafx.scene.Scene
import javafx.scene.input.KeyEvent
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.WindowEvent

class OnlineWindow(val galaxy: Galaxy) : Stage() {
	/**
	 * Volatile so other threads see the latest value written by the key handlers.
	 */
	@Volatile
	var isShiftDown: Boolean = false
		private set
	val onlineUI: UIOnlineStage

	init {
		onlineUI = UIOnlineStage(this, galaxy, minWidthProperty())
		minHeight = 200.0
		minWidth = 200.0
		val scene = Scene(onlineUI.root)
		scene.stylesheets.add(css("/css/material.css"))
		setScene(scene)
		width = galaxy.stageSize[0]
		height = galaxy.stageSize[1]
		initModality(Modality.NONE)
		titleProperty().bind(galaxy.identifier)
		centerOnScreen()
		// Remember the window size in the galaxy before closing
		onCloseRequest = object : EventHandler<WindowEvent> {
			override fun handle(it: WindowEvent) {
				titleProperty().unbind()
				galaxy.stageSize[0] = getWidth()
				galaxy.stageSize[1] = getHeight()
				onlineUI.destroy()
				onlineWindows.remove(galaxy)
				close()
			}
		}
		scene.onKeyPressed = object : EventHandler<KeyEvent> {
			override fun handle(it: KeyEvent) {
				isShiftDown = it.isShiftDown
			}
		}
		scene.onKeyReleased = object : EventHandler<KeyEvent> {
			override fun handle(it: KeyEvent) {
				isShiftDown = false
			}
		}
	}
}
