/*
 * Makes a canvas that repaints on every width or height change: a white background plus a
 * fixed-size blue oval at a fixed horizontal offset, centred vertically.
 */
package com.gardedor.ws.ui

import javafx.scene.canvas.Canvas
import javafx.scene.paint.Color

internal object UILogonCanvasClosure2 : () -> Canvas {
    override fun invoke(): Canvas {

        val canvas = Canvas()

        fun redraw() {

            val w = 607.0
            val h = 890.0

            val gc = canvas.graphicsContext2D

            with(gc) {
                this.fill = Color.WHITE
                fillRect(0.0, 0.0, canvas.width, canvas.height)
                this.fill = Color.web("#4997FF")
                fillOval(309.0, canvas.height / 2 - h / 2, w, h)
            }
        }

        // redraw runs only from these listeners, so nothing is painted until the size first
        // changes.
        canvas.widthProperty().addListener { _, _, _ -> redraw() }
        canvas.heightProperty().addListener { _, _, _ -> redraw() }

        return canvas
    }
}
