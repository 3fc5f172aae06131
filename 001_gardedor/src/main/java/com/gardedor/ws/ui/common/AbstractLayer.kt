/*
 * Base canvas for drawing layers, with an inset drawable area and helpers to resize that area and
 * clear the canvas.
 */
package com.gardedor.ws.ui.common

import javafx.scene.canvas.Canvas
import javafx.scene.shape.Rectangle
import kotlin.math.max

abstract class AbstractLayer: Canvas() {
    protected val drawable = Rectangle(0.0, 0.0, 10.0, 10.0)
    protected val dash = doubleArrayOf(10.0, 5.0)
    val minWidth = 21.0
    val minHeight = 31.0

    init {
        drawable.x = 10.0
        drawable.y = 10.0
    }

    protected fun resizeDrawable() {
        // Cancels the layout offset so the canvas is drawn at its parent's origin.
        translateX = -layoutX
        translateY = -layoutY
        // Insets are 10 on each side horizontally, 10 at the top and 20 at the bottom, so a
        // 300x200 canvas gives a 280x170 area.
        drawable.width = this.width - 10.0 - 10.0
        drawable.height = this.height - 10.0 - 20.0
    }

    protected fun clearDrawable() {
        val w = max(width, minWidth)
        val h = max(height, minHeight)
        graphicsContext2D.clearRect(0.0, 0.0, w, h)
    }

    protected abstract fun onScreenResized(timeZero: Long)
}
