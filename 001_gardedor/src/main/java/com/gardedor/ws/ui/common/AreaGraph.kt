/*
 * Draws one gradient-filled area per series over a dashed grid on a canvas, and tracks the mouse
 * to show a crosshair and highlight the data column nearest the cursor. setData stores the series
 * and the value that maps to full height, then onResize clears the canvas and redraw rebuilds the
 * shared x-position array nx, fills each series' outline and draws the grid. Every mouse move
 * first repaints the whole graph, then overlays spots and crosshair and reports the snapped point
 * through onSpot. Leaving the canvas repaints and calls onClearSpot, and the owner calls onResize
 * after resizing.
 */
package com.gardedor.ws.ui.common

import com.gardedor.ws.Defaults
import javafx.event.EventHandler
import javafx.scene.canvas.Canvas
import javafx.scene.input.MouseEvent
import javafx.scene.paint.Color
import javafx.scene.paint.CycleMethod
import javafx.scene.paint.LinearGradient
import javafx.scene.paint.Stop
import javafx.scene.shape.StrokeLineCap
import javafx.scene.shape.StrokeLineJoin
import javafx.scene.text.FontSmoothingType
import kotlin.math.abs

/**
 * minTime and maxTime span the horizontal axis, and the time reported for the cursor is
 * interpolated linearly between them.
 */
class AreaGraph(
    private val minTime : Long,
    private val maxTime : Long,
    private val onClearSpot : () -> Unit,
    private val onSpot : (GraphPoint, List<Spot>) -> Unit
    ) : Canvas() {

    /**
     * One area: its colour and one value per column; the first serie's size sets the column count
     * for all.
     */
    data class Serie(val color : Color, val data : MutableList<Long> = mutableListOf())

    private val graphBlue = Color.web("#54D8FF")
    private val gridColor = Color.web("#EAF0F4")
    private val gridTextColor = Color.web("#43425D")
    private val spotRadius = 7.0
    /**
     * Horizontal margin; it stays 0, so drawing starts at the left edge.
     */
    private var gridOffset: Double = 0.0
    /**
     * Vertical margin equals the spot radius so a spot on the top or bottom line fits on the
     * canvas.
     */
    private val gridVOffset: Double = spotRadius *1
    private val xAxisSections = 8
    private val yAxisSections = 5
    private val dash = doubleArrayOf(5.0, 5.0)
    private val series = mutableListOf<Serie>()
    private var maxValue = 0L
    /**
     * Outline x positions built by redraw; null when there are no series, which makes mouse
     * tracking stop right after the repaint.
     */
    private var nx: DoubleArray? = null

    init {
        graphicsContext2D.fontSmoothingType = FontSmoothingType.GRAY
        graphicsContext2D.lineCap = StrokeLineCap.ROUND
        graphicsContext2D.lineJoin = StrokeLineJoin.ROUND
        width = 10.0
        height = width
        onMouseMoved = EventHandler { trackMovement(it) }
        onMouseExited = EventHandler {
            onResize()
            onClearSpot()
        }
    }

    fun setData(maxValue : Long, series : List<Serie>) {
        this.series.clear()
        this.series.addAll(series)
        this.maxValue = maxValue
        onResize()
    }

    private fun drawWidth() = width - 2*gridOffset

    private fun drawHeight() = height - 2*gridVOffset

    private fun trackMovement(ev: MouseEvent) {
        // Repaint first so the previous crosshair and spots are erased.
        onResize()
        val  x = ev.x
        val  y = ev.y
        val h  = drawHeight()
        val nxx = nx ?: return
        val r = spotRadius
        val xx = nxx.minByOrNull { abs(x - it) }
        val maxX = width-gridOffset
        val maxY = height-gridVOffset
        val spots = mutableListOf<Spot>()
        var dataIndex = -1
        graphicsContext2D.save()
        graphicsContext2D.stroke = graphBlue
        var _y : Long
        val snapX  = if (xx != null) {
            // nx holds each column x twice (out and back); indexOfFirst returns the outbound one,
            // whose index minus one is the data index.
            val ix = nxx.indexOfFirst {abs(it - xx)<3}
            // Indices 0 and sections+1 are corners without data: for 3 sections, size 9 gives
            // (9-3)/2+1 = 4. The cursor snaps there, no spots are drawn and dataIndex stays -1.
            if (ix == 0 || ix == ((nxx.size - 3)/2 + 1))
                xx
            else {
                dataIndex = ix-1
                var z = 0L
                series.forEach {
                    val data = it.data
                    val v = if (dataIndex in 0..data.lastIndex)
                        data[dataIndex]
                    else
                        0L
                    spots.add(Spot(xx,y,v, it.color))
                    // Spots stack: each is drawn at the running sum of earlier series' values plus
                    // its own.
                    val yy = gridVOffset+ h - h * (z + v) / maxValue
                    drawSpot(xx, yy, r, it.color)
                    z += v
                }
                val flow = series.last().data.getOrElse(dataIndex) { 0L }
                xx
            }
        } else
            x

        graphicsContext2D.lineWidth = 1.0
        graphicsContext2D.stroke = Defaults.colorSteel
        val lineX = x.coerceAtMost(maxX).coerceAtLeast(gridOffset)
        val lineY = y.coerceAtMost(maxY).coerceAtLeast(gridVOffset)
        graphicsContext2D.strokeLine(lineX, lineY, lineX, drawHeight()+gridVOffset)
        graphicsContext2D.strokeLine(gridOffset, lineY,x, lineY, )
        // Cursor height to value: height 200 gives maxY 193 and drawHeight 186, so y=100 with
        // maxValue 1000 yields 93*1000/186 = 500; below the baseline it is clamped to 0.
        _y = ((maxY - y) * maxValue / drawHeight()).toLong()
        if (_y< 0) _y = 0
        // Uses the snapped x, so a snap to the middle of an 800-wide canvas reports halfway
        // between minTime and maxTime.
        val time = minTime + (maxTime-minTime) * snapX / drawWidth()
        val gPoint = GraphPoint(dataIndex, snapX,y, time.toLong(), _y)
        onSpot(gPoint,spots)
        graphicsContext2D.restore()
    }

    /**
     * Dot with a 3 px white ring and a thin halo at 1.2 times the radius; it sets state without
     * save, so the caller restores it.
     */
    private fun drawSpot(x: Double, y: Double, r: Double, color: Color) {
        graphicsContext2D.fill = color
        graphicsContext2D.fillOval(x - r, y - r, 2 * r, 2 * r)
        graphicsContext2D.stroke = Color.WHITE
        graphicsContext2D.lineWidth = 3.0
        graphicsContext2D.strokeOval(x - r, y - r, 2 * r, 2 * r)
        graphicsContext2D.stroke = gridColor
        graphicsContext2D.lineWidth = 0.5
        val r1 = r*1.2
        graphicsContext2D.strokeOval(x - r1, y - r1, 2 * r1, 2 * r1)
    }

    /**
     * Solid top and bottom borders, then dashed dividers making 8 columns and 5 rows; restore
     * keeps the dashes from leaking into later strokes.
     */
    private fun drawGrid() {
        graphicsContext2D.save()
        graphicsContext2D.stroke = gridColor
        graphicsContext2D.fill = gridTextColor
        val w = drawWidth()
        val h = drawHeight()
        graphicsContext2D.strokeLine(gridOffset, gridVOffset, w, gridVOffset)
        graphicsContext2D.strokeLine(gridOffset, h + gridVOffset, w, h + gridVOffset)
        val sw = w  /xAxisSections
        val sh = h  /yAxisSections
        graphicsContext2D.setLineDashes(*dash)
        for(i in 1 until xAxisSections) {
            val x = gridOffset + i*sw
            graphicsContext2D.strokeLine(x, gridVOffset, x, h+gridVOffset)
        }
        for(i in 1 until yAxisSections) {
            val y = gridVOffset + i*sh
            graphicsContext2D.strokeLine(gridOffset, y, w+gridOffset, y)
        }
        graphicsContext2D.restore()
    }

    /**
     * The gradient is proportional, running from the serie colour at the top of the shape's own
     * bounds to white at its bottom.
     */
    private fun draw(c : Color, xPoints : DoubleArray, yPoints : DoubleArray)
    {
        graphicsContext2D.save()
        graphicsContext2D.lineWidth = 2.5
        graphicsContext2D.lineCap = StrokeLineCap.ROUND
        graphicsContext2D.lineJoin = StrokeLineJoin.ROUND
        val stops = listOf(
            Stop(0.0, c),
            Stop(1.0, Color.WHITE),
        )
        graphicsContext2D.fill = LinearGradient(0.0,0.0,0.0,1.0,true,
            CycleMethod.NO_CYCLE, stops)
        val n = xPoints.size
        graphicsContext2D.fillPolygon(xPoints, yPoints, n)
        graphicsContext2D.stroke = c.saturate()
        // only the upper outline (first half of the polygon) gets a line
        graphicsContext2D.strokePolyline(xPoints, yPoints, n/2)
        graphicsContext2D.restore()
    }

    private fun redraw() {
        if (series.isEmpty()) {
            nx = null
            drawGrid()
            return
        }
        // Column count comes from the first serie only.
        val sections = series.getOrNull(0)?.data?.size?:return
        val w = drawWidth()
        val h = drawHeight()
        // Layout for 3 sections: size 9, sw = w/4, x = [0, sw, 2sw, 3sw, w, 3sw, 2sw, sw, 0].
        val size = 3 + sections*2
        val sw = w/(sections+1)
        // polygon outline: left to right along the values, then back along the baseline
        val x = DoubleArray(size)
        for (i in 1..sections) {
            x[i] = i*sw
            x[2*sections+2-i] = i*sw
        }
        x[0] = 0.0
        x[sections+1] = w
        x[size-1] = 0.0
        nx = x
        val v = h+gridVOffset
        series.forEach {
            val y = DoubleArray(size) { v }
            it.data.forEachIndexed { index, d ->
                val ind = (1+index).coerceAtMost(size-1)
                // A value equal to maxValue reaches the top line at gridVOffset, and 0 lies on the
                // baseline.
                y[ind] = (v-h*d/maxValue)
            }
            // Corners and the return path stay at the baseline, closing the area along the bottom.
            y[0] = v
            y[sections+1] = v
            y[size-1] = v
            draw(it.color, x, y)
        }
        // Grid is drawn last so it shows over the filled areas.
        drawGrid()
    }

    fun onResize() {
        graphicsContext2D.clearRect(0.0, 0.0, width, height)
        graphicsContext2D.fill = Color.WHITE
        graphicsContext2D.fillRect(0.0, 0.0, width, height)
        redraw()
    }
}
