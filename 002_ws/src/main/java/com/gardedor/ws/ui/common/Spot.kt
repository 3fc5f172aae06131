/*
 * Holds a chart position, a long value and a JavaFX color.
 */
package com.gardedor.ws.ui.common

import javafx.scene.paint.Color

data class Spot(val x: Double, val y: Double, val v: Long, val color: Color)
