/*
 * Holds the colours shared by the tiles for each level, exception density, load and threads. It
 * also builds the alert indicator: a box holding a bell icon, centred at the top.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.ui.common.makeIcon

import javafx.geometry.Pos
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

internal val level0Color = Color.web("#6DD400")
internal val level1Color = Color.web("#F7B500")
internal val level2Color = Color.web("#FA6400")
internal val excDensityColor = Color.web("#F469A9")

private val loadWebColor = "#32C5FF"
private val threadsWebColor = "#44D7B6"

internal val loadColor = Color.web(loadWebColor)
internal val threadsColor = Color.web(threadsWebColor)

private val barHeight = 170.0
private val cornerRadius = 12.0

internal fun createAlertIndicator(): VBox {
	val box = VBox().apply {
		alignment = Pos.TOP_CENTER
		// Only the top has padding, so the bell sits 6 px below the box's upper edge.
		style = "-fx-padding: 6 0 0 0;"
	}

	val bell = makeIcon("/img/streamline-icon-alarm-bell-ring-1@64x64.png", 24).apply {
		toFront()
	}

	box.children.add(bell)
	return box
}
