/*
 * Plots an app's recent root-call samples as two polylines: thread count in the upper half and
 * call load in the lower half. The x axis spans LOAD_PERIOD and ends at the newest sample. redraw
 * first calls clearDrawable, which paints a white background and a faint midline. It then maps
 * every sample to pixel coordinates and strokes both lines inside a save/restore pair, so the
 * stroke colour changes do not leak into later drawing.
 */
package com.gardedor.ws.ui.online

import java.util.concurrent.ConcurrentLinkedDeque

import javafx.scene.canvas.Canvas
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.scene.shape.StrokeLineCap
import javafx.scene.shape.StrokeLineJoin
import javafx.scene.text.FontSmoothingType

import kotlin.math.max

internal class GraphCanvas : Canvas() {
    /**
     * clearDrawable draws nothing unless both canvas sides are larger than these minimums.
     */
    private val minWidth = 10.0
    private val minHeight = 10.0
    private val drawable: Rectangle = Rectangle(0.0, 0.0, minWidth, minHeight)

    init {
        with(graphicsContext2D) {
            lineWidth = 0.8
            fontSmoothingType = FontSmoothingType.GRAY
            lineCap = StrokeLineCap.ROUND
            lineJoin = StrokeLineJoin.ROUND
            lineWidth = 2.0
        }
    }

    /**
     * A sample equal to maxLoad or maxThreads reaches the top of its half, so these values set the
     * vertical scale of each curve.
     */
    fun redraw(points: ConcurrentLinkedDeque<OnlineApp.CollectedRootCall>, maxLoad: Long, maxThreads: Long) {
        clearDrawable()
        if (points.isEmpty()) {
            return
        }
        with(graphicsContext2D) {
            save()
            // The deque is appended in arrival order, so its last element is the newest sample and
            // is pinned to x = width.
            val timeZero = points.last.time
            // Example: with width 600 and LOAD_PERIOD 600000 ms, a sample 300000 ms older than the
            // newest lands at x = 600 - 600*300000/600000 = 300.
            val xx = DoubleArray(points.size)
            val yyLoad = DoubleArray(points.size)
            val yyThreads = DoubleArray(points.size)
            val halfHeight = height / 2
            // threads are plotted in the upper half, load in the lower half
            points.forEachIndexed { index, r ->
                xx[index] = width -  width * (timeZero - r.time) / LOAD_PERIOD
                // Load rises from the bottom edge toward the midline. For example, height 200,
                // count 50 and maxLoad 100 give y = 200 - 50*100/100 = 150.
                yyLoad[index] = height - r.count * halfHeight / maxLoad
                // The clamp to 1 keeps the thread line from being drawn at or above the top edge
                // when threadsCount reaches or exceeds maxThreads.
                yyThreads[index] = (halfHeight - r.threadsCount * halfHeight / maxThreads).coerceAtLeast(1.0)
            }

            stroke = threadsColor
            strokePolyline(xx, yyThreads, points.size)

            stroke = loadColor
            strokePolyline(xx, yyLoad, points.size)
            restore()
        }
    }

    @Synchronized
    fun clearDrawable() {
        val w = max(width, minWidth)
        val h = max(height, minHeight)
        // max() leaves w or h at 10 when the real size is 10 or less, so this returns early unless
        // both sides exceed 10.
        if (w <= minWidth || h <= minHeight) {
            return
        }
        drawable.width = w
        drawable.height = h
        with(graphicsContext2D) {
            clearRect(0.0, 0.0, w, h)
            fill = Color.WHITE
            fillRect(drawable.x, drawable.y, drawable.width, drawable.height)
            save()
            stroke = Color.web("#F5F5F5")
            lineWidth = 0.5
            // This faint line at half height separates the threads plot above from the load plot
            // below.
            strokeLine(drawable.x, (drawable.height / 2), drawable.width, (drawable.height / 2))
            restore()
        }
    }
}
