/*
 * Builds a canvas that paints a white background with a fixed-size blue oval, and repaints it
 * through listeners on its width and height properties.
 */
package com.gardedor.ws.ui

import javafx.scene.canvas.Canvas
import javafx.scene.paint.Color

internal object UILogonCanvasClosure2 : () -> Canvas {
    override fun invoke(): Canvas {
        val canvas = Canvas()
        // Repaints the background and the ellipse whenever the canvas is resized
        val redraw = {
            val w = 607.0
            val h = 890.0

            with(canvas.graphicsContext2D) {
                fill = Color.WHITE
                fillRect(0.0, 0.0, canvas.width, canvas.height)
                fill = Color.web("#4997FF")
                // The oval is 607 by 890 at x 309, centred vertically: a canvas 1000 high gives y
                // = 500 - 445 = 55.
                fillOval(309.0, canvas.height / 2 - h / 2, w, h)
            }
        }

        canvas.widthProperty().addListener(UILogonCanvasClosure2x1x2(redraw))
        canvas.heightProperty().addListener(UILogonCanvasClosure2x1x3(redraw))

        return canvas
    }
}
