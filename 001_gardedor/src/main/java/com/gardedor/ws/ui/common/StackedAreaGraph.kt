/*
 * Draws a stacked area chart on a JavaFX canvas and reports hover positions to callers. setData
 * appends series and calls onResize, which paints the canvas white, draws the dashed grid and
 * fills one polygon per series, each lifted by the running total of the series before it; redraw
 * caches the polygon x coordinates in nx. Mouse moves repaint, snap to the nearest cached x, draw
 * one spot per series plus crosshair lines, and hand a GraphPoint and the spots to onSpot. Leaving
 * the canvas repaints without them and calls onClearSpot.
 */
package com.gardedor.ws.ui.common

import com.gardedor.ws.Defaults
import javafx.scene.canvas.Canvas
import javafx.scene.paint.Color
import javafx.scene.shape.StrokeLineCap
import javafx.scene.shape.StrokeLineJoin
import javafx.scene.text.FontSmoothingType
import javafx.scene.input.MouseEvent
import kotlin.math.abs

/**
 * minTime and maxTime are mapped linearly across the drawing width to give the time reported for a
 * hover position.
 */
class StackedAreaGraph(
    private val minTime: Long,
    private val maxTime: Long,
    private val onClearSpot: () -> Unit,
    private val onSpot: (GraphPoint, List<Spot>) -> Unit,
) : Canvas() {

    /**
     * redraw takes the section count from the first series' data size.
     */
    data class Serie(val color: Color, val data: List<Long> = mutableListOf())

    private val graphBlue = Color.web("#54D8FF")
    private val gridColor = Color.web("#EAF0F4")
    private val gridTextColor = Color.web("#43425D")
    private val spotRadius = 7.0
    /**
     * Stays 0 in this class, so the plot spans the full canvas width.
     */
    private var gridOffset = 0.0
    private val gridVOffset = spotRadius
    private val xAxisSections = 8
    private val yAxisSections = 5
    private val dash = doubleArrayOf(5.0, 5.0)
    private val series = mutableListOf<Serie>()

    private var maxValue = 0L
    /**
     * Null until redraw has run with at least one series; trackMovement does nothing before then.
     */
    private var nx: DoubleArray? = null

    fun setData(maxValue: Long, series: List<Serie>) {
        // Appends rather than replaces, so each call adds to the series already shown.
        this.series.addAll(series)
        this.maxValue = maxValue
        onResize()
    }

    init {
        graphicsContext2D.apply {
            fontSmoothingType = FontSmoothingType.GRAY
            lineCap = StrokeLineCap.ROUND
            lineJoin = StrokeLineJoin.ROUND
        }
        width = 10.0
        height = width
        setOnMouseMoved { trackMovement(it) }
        setOnMouseExited {
            onResize()
            onClearSpot()
        }
    }

    private fun drawWidth(): Double {
        return width - 2 * gridOffset
    }

    private fun drawHeight(): Double {
        return height - 2 * gridVOffset
    }

    private fun trackMovement(ev: MouseEvent) {
        // Repaints first so the previous spots and crosshair are erased.
        onResize()
        val x = ev.x
        val y = ev.y
        val drawWidth = drawWidth()
        val drawHeight = drawHeight()
        val nx = nx ?: return
        val r = spotRadius
        val xx = nx.minByOrNull { abs(x - it) }
        val maxX = width - gridOffset
        val maxY = height - gridVOffset
        val spots = mutableListOf<Spot>()
        var dataIndex = -1
        var value = 0L
        graphicsContext2D.run {
            save()
            stroke = graphBlue
            if (xx != null) {
                // Mirrored polygon points share x values, so indexOfFirst returns the upper-edge
                // index. With 4 sections nx has 11 entries and (11 - 3) / 2 + 1 = 5 is the right
                // corner; it and index 0 are skipped, so dataIndex is 0..3.
                val ix = nx.indexOfFirst { abs(it - xx) < 3.0 }
                if (ix != 0 && ix != ((nx.size - 3) / 2 + 1)) {
                    dataIndex = ix - 1
                    var z = 0L
                    series.forEach {
                        val v = it.data.getOrElse(dataIndex) { 0L }
                        spots.add(Spot(xx, y, v, it.color))
                        // z holds the sum of earlier series, so each spot sits on top of its
                        // stacked band: drawHeight 100, maxValue 50, z 10, v 15 gives yy = 7 + 100
                        // - 50 = 57.
                        val yy = gridVOffset + drawHeight - drawHeight * (z + v) / maxValue
                        drawSpot(xx, yy, r, it.color)
                        z += v
                    }
                    value = series.last().data.getOrElse(dataIndex) { 0 }
                }
            }
            lineWidth = 1.0
            stroke = Defaults.colorSteel
            // Clamps the crosshair to the drawing area even when the pointer is near the edge.
            val (lineX, lineY) = (x.coerceAtMost(maxX).coerceAtLeast(gridOffset)) to (y.coerceAtMost(maxY).coerceAtLeast(gridVOffset))
            strokeLine(lineX, lineY, lineX, gridVOffset + drawHeight())
            strokeLine(gridOffset, lineY, x, lineY)
            // Inverts the value-to-y mapping: maxY 107, y 57, drawHeight 100, maxValue 50 gives
            // 25; positions below the baseline give 0.
            val yValue = (((maxY - y) * maxValue) / (drawHeight())).toLong().coerceAtLeast(0)
            // Uses the snapped x when present: minTime 0, maxTime 800, x 200, drawWidth 400 gives
            // 400.
            val time = minTime + (maxTime - minTime) * (xx ?: x) / drawWidth
            val gPoint = GraphPoint(dataIndex, (xx ?: x), y, time.toLong(), yValue)
            onSpot(gPoint, spots)
            restore()
        }
    }

    /**
     * Filled circle with a white 3-pixel ring and a thin grid-coloured halo at 1.2 times the
     * radius.
     */
    private fun drawSpot(x: Double, y: Double, r: Double, color: Color) {
        graphicsContext2D.run {
            fill = color
            fillOval(x - r, y - r, 2 * r, 2 * r)
            // white border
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
     * Solid top and bottom lines, then dashed interior lines; restore drops the dash pattern so
     * later strokes are solid.
     */
    private fun drawGrid() {
        graphicsContext2D.run {
            save()
            stroke = gridColor
            fill = gridTextColor

            val drawWidth = drawWidth()
            val drawHeight = drawHeight()

            strokeLine(gridOffset, gridVOffset, drawWidth, gridVOffset)
            strokeLine(gridOffset, gridVOffset + drawHeight, drawWidth, gridVOffset + drawHeight)
            val sw = drawWidth / xAxisSections
            val sh = drawHeight / yAxisSections
            setLineDashes(*dash)
            var x: Double
            var y: Double
            for (i in 1 until xAxisSections) {
                x = gridOffset + i * sw
                strokeLine(x, gridVOffset, x, gridVOffset + drawHeight)
            }
            for (i in 1 until yAxisSections) {
                y = gridOffset + i * sh
                strokeLine(gridOffset, y, gridOffset + drawWidth, y)
            }
            restore()
        }
    }

    private fun draw(c: Color, x: DoubleArray, y: DoubleArray) {
        graphicsContext2D.run {
            save()
            lineWidth = 2.5
            lineCap = StrokeLineCap.ROUND
            lineJoin = StrokeLineJoin.ROUND
            fill = c
            fillPolygon(x, y, x.size)
            // The outline uses a saturated version of the fill colour.
            stroke = c.saturate()
            strokePolygon(x, y, x.size)
            restore()
        }
    }

    private fun redraw() {
        drawGrid()
        if (series.isEmpty()) return
        val sections = series.getOrNull(0)?.data?.size ?: return
        val drawWidth = drawWidth()
        val drawHeight = drawHeight()

        // Closed polygon: left corner, the sections upper points, right corner, the sections lower
        // points right to left, and a closing point at x 0.
        val size = 3 + 2 * sections
        val x = DoubleArray(size)
        // Splitting into sections + 1 keeps points off the edges: width 500 with 4 sections puts
        // them at 100, 200, 300, 400.
        val sw = drawWidth / (sections + 1)
        for (i in 1..sections) {
            x[i] = i * sw
            x[2 * sections + 2 - i] = i * sw
        }
        x[0] = 0.0
        x[sections + 1] = drawWidth
        x[size - 1] = 0.0
        this.nx = x

        var ny: DoubleArray
        val baseNy = DoubleArray(sections)
        for (j in series.indices) {
            ny = DoubleArray(size)
            // Runs before baseNy is updated, so the lower edge follows the top of the series drawn
            // before this one.
            for (i in 1..sections) {
                ny[sections + 1 + i] = gridVOffset + drawHeight - baseNy[(sections - i)]
            }
            for ((i, d) in series[j].data.withIndex()) {
                val y = gridVOffset + drawHeight - drawHeight * d / maxValue
                // Subtracting baseNy lifts this series' own height above the earlier totals.
                ny[1 + i] = y - baseNy[i]
                baseNy[i] += drawHeight * d / maxValue
            }
            // Corners sit on the baseline so each polygon closes at the bottom of the plot.
            ny[0] = gridVOffset + drawHeight
            ny[sections + 1] = gridVOffset + drawHeight
            ny[size - 1] = gridVOffset + drawHeight
            draw(series[j].color, x, ny)
        }
    }

    /**
     * Also the repaint path for setData and mouse events; callers should invoke it after the
     * canvas size changes.
     */
    fun onResize() {
        graphicsContext2D.run {
            clearRect(0.0, 0.0, width, height)
            fill = Color.WHITE
            fillRect(0.0, 0.0, width, height)
            redraw()
        }
    }

}
