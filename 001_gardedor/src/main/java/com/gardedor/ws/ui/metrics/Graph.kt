/*
 * Draws a metrics chart on a canvas: for each section, stacked bars of exception and call counts
 * along the bottom fifth, a polyline of average durations and optionally one of maximum durations,
 * over a dashed grid. redraw fills the nx, ny and nyMax arrays that trackMovement reads later. So
 * each mouse move first repaints the whole chart, then snaps a crosshair to the nearest section,
 * draws spots and reports the time and duration under the cursor through onSpot.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.Defaults
import com.gardedor.ws.extensions.toSI
import com.gardedor.ws.model.ApplicationInstance
import javafx.event.EventHandler
import javafx.geometry.VPos
import javafx.scene.canvas.Canvas
import javafx.scene.input.MouseEvent
import javafx.scene.paint.Color
import javafx.scene.paint.Color.rgb
import javafx.scene.paint.Color.web
import javafx.scene.shape.StrokeLineCap
import javafx.scene.shape.StrokeLineJoin
import javafx.scene.text.FontSmoothingType
import javafx.scene.text.TextAlignment
import kotlin.math.abs

/**
 * data must hold an entry under ALL_AGENTS and under whatever key options.currentDataSelection
 * names, since both are read with !!. onSpot receives the snapped x, the time, the cursor y and
 * the duration, then the count, average and max spots, any of which may be null.
 */
internal class Graph(
        private val minTime: Long,
        private val maxTime: Long,
        val options: GraphOptions,
        private val data: Map<ApplicationInstance.Id, AgentExecutions>,
        private val onSpot: Function7<Double, Long, Double, Long, Spot?, Spot?, Spot?, Unit>
) : Canvas() {
    private val graphBlue = web("#54D8FF")
    private val graphMax = web("#A4A1FB")
    private val barTextColor1 = web("#6DD400")
    private val barTextColor2 = web("#FF8373")
    private val barColor1 = barTextColor1
    private val barColor2 = rgb(255, 131, 115, 0.4)
    private val gridColor = web("#EAF0F4")
    private val gridTextColor = web("#43425D")
    private val spotRadius = 7.0
    /**
     * Horizontal margin on both sides; drawWidth subtracts it twice.
     */
    private var gridHOffset = 0.0
    /**
     * Vertical margin equals the spot radius, so a spot centered on the top or bottom edge of the
     * plot still fits inside the canvas.
     */
    private val gridVOffset = spotRadius

    private fun drawWidth() = width - 2 * gridHOffset
    private fun drawHeight() = height - 2 * gridVOffset

    /**
     * The section count comes from the ALL_AGENTS series; the coordinate arrays below are sized
     * from it and reused for every selection.
     */
    private val sections = data[ALL_AGENTS]!!.data.size
    private val barGap = 1.0

    /**
     * Screen coordinates of each section's center and of its average (ny) and max (nyMax) points,
     * rewritten by redraw and read by trackMovement for snapping.
     */
    private val nyMax = DoubleArray(sections)
    private val ny = DoubleArray(sections)
    private val nx = DoubleArray(sections)

    private val xAxisSections = 8
    private val yAxisSections = 5
    private val dash = doubleArrayOf(5.0, 5.0)

    /**
     * Wipes the canvas to white before redraw, because redraw only paints over what is already
     * there.
     */
    fun onResize() {
        val gc = graphicsContext2D

        gc.clearRect(0.0, 0.0, width, height)

        gc.fill = Color.WHITE
        gc.fillRect(0.0, 0.0, width, height)

        redraw()
    }

    init {
        with(graphicsContext2D) {
            fontSmoothingType = FontSmoothingType.GRAY
            lineCap = StrokeLineCap.ROUND
            lineJoin = StrokeLineJoin.ROUND
        }
        // Placeholder size of 10 by 10 until the canvas is given a real size.
        width = 10.0
        height = width
        onMouseMoved = EventHandler<MouseEvent> { trackMovement(it.x, it.y) }
    }

    private fun trackMovement(x: Double, y: Double) {
        // Repaints the chart, which erases the previous crosshair and refreshes nx, ny and nyMax
        // before they are read below.
        onResize()
        val r = spotRadius
        // Nearest section center to the cursor; null only when there are no sections. With centers
        // at 50, 150 and 250, x = 180 snaps to 150.
        val xx = nx.minByOrNull { abs(x - it) }
        val maxX = (width - gridHOffset)
        val maxY = (height - gridVOffset)
        var countSpot: Spot? = null
        var avgSpot: Spot? = null
        var maxSpot: Spot? = null

        val gc = graphicsContext2D
        gc.save()
        gc.stroke = graphBlue
        var yy = y
        var yyMax = y
        val snapX = if (xx != null) {
            val agentsExecution = data[options.currentDataSelection]!!
            // Index of that center; coerceAtLeast keeps it at 0 if no match is found.
            val ix = nx.indexOfFirst { it == xx }.coerceAtLeast(0)
            val mx = agentsExecution.data[ix]
            yy = ny[ix]
            yyMax = nyMax[ix]

            gc.textBaseline = VPos.TOP
            gc.textAlign = if (x > 3 * gridHOffset) TextAlignment.RIGHT else TextAlignment.LEFT
            val xoffset = if (x > 3 * gridHOffset) -5.0 else 5.0
            if (options.showMaxGraph)
                // Spots carry the cursor position together with the snapped section's values; they
                // are only handed to onSpot, not drawn.
                maxSpot = Spot(x, y, mx.maxDuration)
            avgSpot = Spot(x, y, mx.average)

            gc.textBaseline = VPos.BOTTOM
            if (options.showExceptions) {
                // The exception total is written at the top of the bar band, which is the lowest
                // fifth of the plot.
                val maxBarHeight = drawHeight() / yAxisSections
                gc.fill = barTextColor2
                gc.fillText(mx.totalExceptions.toSI(), x + xoffset, drawHeight() + gridVOffset - maxBarHeight)
            }
            if (options.showCounts) {
                countSpot = Spot(x, y, mx.totalCount)
            }
            xx
        } else x

        with(gc) {
            lineWidth = 1.0
            stroke = Defaults.colorSteel
            // The crosshair lines are clamped to the plot, so they stop at its edges even when the
            // cursor is in the margin.
            val lineX = x.coerceAtMost(maxX).coerceAtLeast(gridHOffset)
            val lineY = y.coerceAtMost(maxY).coerceAtLeast(gridVOffset)
            strokeLine(lineX, y, lineX, height - gridVOffset)
            strokeLine(gridHOffset, lineY, x, lineY)
        }

        drawSpot(snapX, yy, r, graphBlue)

        val agentsExecution = data[options.currentDataSelection]!!

        // Same scale as in redraw, floored at yAxisSections so an all-zero series does not divide
        // by zero.
        val maxDuration = (if (options.showMaxGraph)
            agentsExecution.maxDuration
        else
            agentsExecution.maxAvgDuration
                ).coerceAtLeast(yAxisSections.toLong())

        // Inverts the vertical mapping. With height 300, gridVOffset 7 and maxDuration 1000, y =
        // 150 gives (293 - 150) * 1000 / 293 = 488. Below the plot the value is held at 0.
        val duration = ((maxY - y) * maxDuration / (height - gridVOffset)).toLong().coerceAtLeast(0)
        // Interpolates the snapped x between minTime and maxTime: snapX 450 on a drawWidth of 800
        // with times 0 to 8000 gives 4500.
        val time = (minTime + (maxTime - minTime) * snapX / drawWidth()).toLong()
        onSpot.invoke(snapX, time, y, duration, countSpot, avgSpot, maxSpot)
        if (options.showMaxGraph) {
            // The max spot is drawn after the average spot, so it is painted over it where they
            // overlap.
            drawSpot(snapX, yyMax, r, graphMax)
        }
        gc.restore()
    }

    /**
     * Filled circle of radius r with a 3px white ring and a thin grid-colored halo at 1.2 r.
     */
    private fun drawSpot(x: Double, y: Double, r: Double, color: Color) {
        val gc = graphicsContext2D
        with(gc) {
            fill = color
            fillOval(x - r, y - r, 2 * r, 2 * r)
            stroke = Color.WHITE
            lineWidth = 3.0
            strokeOval(x - r, y - r, 2 * r, 2 * r)
            stroke = gridColor
            lineWidth = 0.5
            val r2 = r * 1.2
            strokeOval(x - r2, y - r2, 2 * r2, 2 * r2)
        }
    }

    /**
     * Display flags read on every redraw and mouse move; currentDataSelection picks the data
     * series and must be a key of data.
     */
    internal class GraphOptions {
        var showMaxGraph = false
        var showCounts = true
        var showExceptions = false
        var currentDataSelection = ALL_AGENTS
    }

    /**
     * Draws solid top and bottom borders and, dashed, the inner xAxisSections - 1 vertical and
     * yAxisSections - 1 horizontal lines. save and restore keep the dash pattern from carrying
     * over into the polylines.
     */
    private fun drawGrid() {
        val gc = graphicsContext2D
        gc.save()

        gc.stroke = gridColor
        gc.fill = gridTextColor

        val drawWidth = drawWidth()
        val drawHeight = drawHeight()
        gc.strokeLine(gridHOffset, gridVOffset, drawWidth, gridVOffset)
        gc.strokeLine(gridHOffset, drawHeight + gridVOffset, drawWidth, drawHeight + gridVOffset)

        val sw = drawWidth / xAxisSections
        val sh = drawHeight / yAxisSections

        gc.setLineDashes(*dash)
        repeat(xAxisSections - 1) { i ->
            val x = gridHOffset + (i + 1) * sw
            gc.strokeLine(x, gridVOffset, x, drawHeight + gridVOffset)
        }
        repeat(yAxisSections - 1) { i ->
            val y = gridHOffset + (i + 1) * sh
            gc.strokeLine(gridHOffset, y, drawWidth + gridHOffset, y)
        }

        gc.restore()
    }

    /**
     * The bar sits on the plot's bottom edge, is lifted by yoffset for stacking, and is narrowed
     * by barGap on both sides so neighboring bars stay apart.
     */
    private fun renderBar(x: Double, sw: Double, h: Double, color: Color, yoffset: Double = 0.0) {
        val xx = x + barGap
        val y = height - gridVOffset
        with(graphicsContext2D) {
            save()
            val wd = (sw - 2 * barGap)
            fill = color
            fillRect(xx, y - h - yoffset, wd, h)
            restore()
        }
    }

    private fun redraw() {
        drawGrid()
        val gc = graphicsContext2D
        gc.save()

        val drawWidth = drawWidth()
        val drawHeight = drawHeight()

        // Each section gets an equal slice of the width; 800 / 8 = 100, so the centers fall at 50,
        // 150 and so on.
        val sw = drawWidth / sections

        // Bars use at most one grid row, the lowest fifth of the plot, scaled against maxBar.
        val maxBarHeight = drawHeight / yAxisSections

        val agentsExecution = data[options.currentDataSelection]!!

        val maxValue = (if (options.showMaxGraph)
            agentsExecution.maxDuration
        else
            agentsExecution.maxAvgDuration
                ).coerceAtLeast(yAxisSections.toLong())

        val maxBar = if (options.showCounts) agentsExecution.maxTotalCounts else agentsExecution.maxTotalExceptions

        agentsExecution.data.forEachIndexed { index, mx ->
            nx[index] = gridHOffset + index * sw + sw / 2
            // The average maps to a y where maxValue reaches the top: with drawHeight 286,
            // gridVOffset 7, maxValue 1000 and average 500, y = 293 - 143 = 150.
            ny[index] = drawHeight + gridVOffset - agentsExecution.data[index].average * drawHeight / maxValue
            // nyMax is only refreshed when the max graph is shown, so otherwise it keeps its
            // earlier values.
            if (options.showMaxGraph) nyMax[index] = drawHeight + gridVOffset - agentsExecution.data[index].maxDuration * drawHeight / maxValue

            val x = gridHOffset + index * sw
            var excBarHeight = 0.0
            if (options.showExceptions) {
                val rh = mx.totalExceptions * maxBarHeight / maxBar
                renderBar(x, sw, rh, barColor2)
                excBarHeight = rh
            }
            if (options.showCounts) {
                // When exceptions are shown, the count bar leaves them out and is stacked on the
                // exception bar, so the combined height still matches totalCount.
                val cnt = mx.totalCount - (if (options.showExceptions) mx.totalExceptions else 0L)
                val rh = cnt * maxBarHeight / maxBar
                renderBar(x, sw, rh, barColor1, excBarHeight)
            }
        }

        with(gc) {
            stroke = graphBlue
            lineWidth = 3.0
            // The polylines are drawn after the bars, so the lines stay on top.
            strokePolyline(nx, ny, nx.size)
            if (options.showMaxGraph) {
                stroke = graphMax
                strokePolyline(nx, nyMax, nx.size)
            }
        }
        gc.restore()
    }
}
