/*
 * Draws a stacked area chart on a JavaFX canvas and reports hover positions. setData appends
 * series, then onResize repaints white, draws the grid and stacks each series' polygon on the
 * running totals of those before it, saving the polygon x coordinates in nx. Mouse movement
 * repaints, snaps to the nearest column in nx, marks each series' stacked top there unless at a
 * corner, draws a crosshair and passes time and value to onSpot. Leaving the canvas repaints and
 * calls onClearSpot.
 */
package com.gardedor.ws.ui.common

import com.gardedor.ws.Defaults
import javafx.scene.canvas.Canvas
import javafx.scene.input.MouseEvent
import javafx.scene.paint.Color
import javafx.scene.shape.StrokeLineCap
import javafx.scene.shape.StrokeLineJoin
import javafx.scene.text.FontSmoothingType
import kotlin.math.abs

class StackedAreaGraph(
    private val minTime: Long,
    private val maxTime: Long,
    private val onClearSpot: () -> Unit,
    private val onSpot: (GraphPoint, List<Spot>) -> Unit
) : Canvas() {
    private val graphBlue = Color.web("#54D8FF")
    private val gridColor = Color.web("#EAF0F4")
    private val gridTextColor = Color.web("#43425D")
    private val spotRadius = 7.0
    private var gridOffset = 0.0
    /**
     * Equal to the spot radius, leaving room for whole spots at the top line and the baseline.
     */
    private val gridVOffset = spotRadius
    private val xAxisSections = 8
    private val yAxisSections = 5
    private val dash = doubleArrayOf(5.0, 5.0)

    data class Serie(val color: Color, val data: MutableList<Long> = mutableListOf())

    private val series = mutableListOf<Serie>()
    private var maxValue = 0L
    /**
     * Polygon x coordinates from the last redraw; while null, hover returns early.
     */
    private var nx: DoubleArray? = null

    init {
        graphicsContext2D.fontSmoothingType = FontSmoothingType.GRAY
        graphicsContext2D.lineCap = StrokeLineCap.ROUND
        graphicsContext2D.lineJoin = StrokeLineJoin.ROUND
        width = 10.0
        height = width
        setOnMouseMoved { trackMovement(it) }
        setOnMouseExited {
            onResize()
            onClearSpot()
        }
    }

    /**
     * Appends to the held series without clearing them; maxValue maps to the top of the drawing
     * area.
     */
    fun setData(maxValue: Long, series: List<Serie>) {
        this.series.addAll(series)
        this.maxValue = maxValue
        onResize()
    }

    private val drawWidth
        get() = width - 2 * gridOffset

    private val drawHeight
        get() = height - 2 * gridVOffset

    /**
     * Repaints first so the previous crosshair and spots are erased.
     */
    private fun trackMovement(ev: MouseEvent) {
        onResize()
        val x = ev.x
        val y = ev.y
        val h = drawHeight
        val nx = nx ?: return
        val r = spotRadius
        // polygon x coordinate closest to the cursor
        val xx = nx.minByOrNull { abs(x - it) }
        val maxX = width - gridOffset
        val maxY = height - gridVOffset
        val spots = mutableListOf<Spot>()
        var dataIndex = -1
        graphicsContext2D.save()
        graphicsContext2D.stroke = graphBlue
        val snapX = if (xx != null) {
            // Each column x appears twice in nx, top edge first, so this yields the top-edge index
            // 1..sections or a corner index.
            val ix = nx.indexOfFirst { abs(it - xx) < 3 }
            var z = 0L
            // Indexes 0 and sections+1 are the baseline corners at 0 and w, which have no data, so
            // dataIndex stays -1 and no spots appear.
            if (ix == 0 || ix == (nx.size - 3) / 2 + 1) {
                xx
            } else {
                dataIndex = ix - 1
                series.forEach { serie ->
                    val data = serie.data
                    val v = if (dataIndex < 0 || dataIndex >= data.size) 0L else data[dataIndex]
                    spots += Spot(xx, y, v, serie.color)
                    // z sums the earlier series at this column, placing the spot on this layer's
                    // stacked top: h=96, maxValue=100, z=20, v=30 gives 7+96-48=55.
                    val yy = gridVOffset + h - h * (z + v) / maxValue
                    drawSpot(xx, yy, r, serie.color)
                    z += v
                }
                val data = series.last().data
                var l = if (dataIndex < 0 || dataIndex >= data.size) 0L else data[dataIndex]
                xx
            }
        } else {
            x
        }
        graphicsContext2D.lineWidth = 1.0
        graphicsContext2D.stroke = Defaults.colorSteel
        // The crosshair follows the clamped raw cursor, not the snapped x.
        val lineX = x.coerceAtMost(maxX).coerceAtLeast(gridOffset)
        val lineY = y.coerceAtMost(maxY).coerceAtLeast(gridVOffset)
        graphicsContext2D.strokeLine(lineX, lineY, lineX, drawHeight + gridVOffset)
        graphicsContext2D.strokeLine(gridOffset, lineY, x, lineY)
        // Inverse of the value-to-y mapping: drawHeight=96, maxY=103, y=55 gives 48*maxValue/96,
        // half of maxValue; a cursor below the baseline clamps to 0.
        val yValue = ((maxY - y) * maxValue / drawHeight).toLong().coerceAtLeast(0)
        // Linear in snapX: snapping to w/2 reports the midpoint of minTime and maxTime.
        val time = minTime + (maxTime - minTime) * snapX / drawWidth
        val gPoint = GraphPoint(dataIndex, snapX, y, time.toLong(), yValue)
        onSpot(gPoint, spots)
        graphicsContext2D.restore()
    }

    private fun drawSpot(x: Double, y: Double, r: Double, color: Color) {
        graphicsContext2D.fill = color
        graphicsContext2D.fillOval(x - r, y - r, 2 * r, 2 * r)
        graphicsContext2D.stroke = Color.WHITE
        graphicsContext2D.lineWidth = 3.0
        graphicsContext2D.strokeOval(x - r, y - r, 2 * r, 2 * r)
        graphicsContext2D.stroke = gridColor
        graphicsContext2D.lineWidth = .5
        val r2 = r * 1.2
        graphicsContext2D.strokeOval(x - r2, y - r2, 2 * r2, 2 * r2)
    }

    private fun drawGrid() {
        graphicsContext2D.save()
        graphicsContext2D.stroke = gridColor
        graphicsContext2D.fill = gridTextColor
        val w = drawWidth
        val h = drawHeight
        graphicsContext2D.strokeLine(
            gridOffset,
            gridVOffset,
            w,
            gridVOffset
        )
        graphicsContext2D.strokeLine(
            gridOffset,
            drawHeight + gridVOffset,
            w,
            drawHeight + gridVOffset
        )
        val sw = w / xAxisSections
        val sh = h / yAxisSections
        graphicsContext2D.setLineDashes(*dash)
        // Interior dashed dividers only: 7 vertical and 4 horizontal.
        for (i in 1 until xAxisSections) {
            val x = gridOffset + i * sw
            graphicsContext2D.strokeLine(x, gridVOffset, x, drawHeight + gridVOffset)
        }
        for (i in 1 until yAxisSections) {
            val y = gridVOffset + i * sh
            graphicsContext2D.strokeLine(gridOffset, y, w + gridOffset, y)
        }
        graphicsContext2D.restore()
    }

    private fun draw(c: Color, xPoints: DoubleArray, yPoints: DoubleArray) {
        graphicsContext2D.save()
        graphicsContext2D.lineWidth = 2.5
        graphicsContext2D.lineCap = StrokeLineCap.ROUND
        graphicsContext2D.lineJoin = StrokeLineJoin.ROUND
        graphicsContext2D.fill = c
        graphicsContext2D.fillPolygon(xPoints, yPoints, xPoints.size)
        graphicsContext2D.stroke = c.saturate()
        graphicsContext2D.strokePolygon(xPoints, yPoints, xPoints.size)
        graphicsContext2D.restore()
    }

    private fun redraw() {
        drawGrid()
        if (series.isEmpty()) return
        val sections = series.getOrNull(0)?.data?.size ?: return
        val w = drawWidth
        val h = drawHeight
        // Closed path: a baseline corner, a top point per column, a baseline corner at w, the
        // columns back in reverse along the lower edge, and a closing corner at 0; sections=3
        // gives [0, sw, 2sw, 3sw, w, 3sw, 2sw, sw, 0] with sw=w/4.
        val size = 3 + 2 * sections
        val sw = w / (sections + 1)
        val x = DoubleArray(size)
        for (i in 1..sections) {
            x[i] = i * sw
            x[2 * sections + 2 - i] = i * sw
        }
        x[0] = 0.0
        x[sections + 1] = w
        x[size - 1] = 0.0
        nx = x
        // Stacked pixel height per column; each series' lower edge is the previous total, so list
        // order sets layer order from the bottom up.
        val baseNy = DoubleArray(sections)
        series.forEach { serie ->
            val ny = DoubleArray(size)
            for (i in 1..sections) {
                // Reverse walk: index sections+1+i pairs with data index sections-i, matching the
                // x order.
                ny[sections + 1 + i] = gridVOffset + h - baseNy[sections - i]
            }
            serie.data.forEachIndexed { index, d ->
                ny[1 + index] = (gridVOffset + h - h * d / maxValue) - baseNy[index]
                baseNy[index] += (h * d / maxValue).toDouble()
            }
            ny[0] = drawHeight + gridVOffset
            ny[sections + 1] = drawHeight + gridVOffset
            ny[size - 1] = drawHeight + gridVOffset
            draw(serie.color, x, ny)
        }
    }

    fun onResize() {
        graphicsContext2D.clearRect(0.0, 0.0, width, height)
        graphicsContext2D.fill = Color.WHITE
        graphicsContext2D.fillRect(0.0, 0.0, width, height)
        redraw()
    }
}
