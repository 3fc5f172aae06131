/*
 * Opens a non-modal window for one root call, titled className.methodName, with a size restored
 * from and then tracked by the saved layout. loadData defers the controller's loading to the
 * JavaFX thread.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.RootCallWrapper
import com.gardedor.ws.ui.preferences.AppConfiguration

import javafx.application.Platform
import javafx.scene.Scene
import javafx.stage.Modality
import javafx.stage.Stage

class RootCallStage(siw: RootCallWrapper) : Stage() {

	private val rootCallWindowController: UIRootCall

	fun loadData() {
		Platform.runLater { rootCallWindowController.loadData() }
	}

	init {
		AppConfiguration.layout?.superInvocationStageLayout?.stageWidth?.let {
			// The saved size is applied before binding. Binding first would overwrite the saved
			// value with the stage's current width, and the same holds for height.
			width = it.get()
			it.bind(widthProperty())
		}
		AppConfiguration.layout?.superInvocationStageLayout?.stageHeight?.let {
			height = it.get()
			it.bind(heightProperty())
		}
		title = "${siw.className}.${siw.methodName}"
		initModality(Modality.NONE)
		rootCallWindowController = UIRootCall(siw)
		scene = Scene(rootCallWindowController.root).apply {
			stylesheets.add(this@RootCallStage.javaClass.getResource("/css/material.css").toExternalForm())
		}
		centerOnScreen()
	}
}
