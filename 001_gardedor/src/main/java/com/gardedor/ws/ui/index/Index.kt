/*
 * Draws a chart of per-slot error rate and off-CPU average on a JavaFX canvas, with the error rate
 * filling the upper half and off-CPU average filling the lower half. The constructor copies
 * section values and time ranges into fixed arrays. onResize recomputes point coordinates from the
 * current size and repaints everything. The mouse handler calls onResize before overlaying its
 * marker, so the coordinates it snaps to match the last paint. Previews skip mouse tracking and
 * draw a border and interval label instead of grid lines.
 */
package com.gardedor.ws.ui.index

import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.fdbc.database.GridSection
import com.gardedor.ws.misc.dateTime
import com.gardedor.ws.misc.toElapsedTime
import com.gardedor.ws.ui.common.formatter
import javafx.geometry.VPos
import javafx.scene.canvas.Canvas
import javafx.scene.paint.Color
import javafx.scene.shape.StrokeLineCap
import javafx.scene.shape.StrokeLineJoin
import javafx.scene.text.Font
import javafx.scene.text.FontSmoothingType
import javafx.scene.text.TextAlignment
import kotlin.math.abs

val excColor: Color = Color.rgb(255, 38, 70, 0.7)
val durColor: Color = Color.rgb(180, 252, 121, 0.7)

class Index(list: List<GridSection>, minTime: Long, maxTime: Long, private val isPreview: Boolean = false) : Canvas() {
	private val robotoMedium20 = Font.loadFont(javaClass.getResourceAsStream("/fonts/Roboto-Medium.ttf"), 16.0)
	
	
	private val maxSlots = 20
	// Integer division of the span by 20 slots; e.g. min 0 and max 1000 give 50, used to extend
	// ranges of empty slots and in the preview label.
	private val timeInterval = (maxTime - minTime) / maxSlots
	
	private val slots = maxSlots
	private val meanOffCpu = DoubleArray(slots)
	private val meanExcDensities = DoubleArray(slots)
	
	
	private val dash = doubleArrayOf(10.0, 5.0)
	// One point per slot plus a closing point at each end, so each filled polygon returns to its
	// baseline.
	private val excYCoords = DoubleArray(2 + slots)
	private val durYCoords = DoubleArray(2 + slots)
	private val xCoords = DoubleArray(2 + slots)
	private val timeRanges = Array(slots) { TimeRange.UNBOUNDED }
	
	init {
		graphicsContext2D.fontSmoothingType = FontSmoothingType.GRAY
		width = 10.0
		height = width
		
		// Each section fills the slot at its list position, so the list may hold at most slots
		// entries.
		list.forEachIndexed { tsIndex, l ->
			meanExcDensities[tsIndex] = if (l.nCalls > 0) l.nErrors.toDouble().div(l.nCalls) else 0.0
			meanOffCpu[tsIndex] = l.offAvg
			timeRanges[tsIndex] = l.timeRange
		}
		
		// Slots without data get consecutive ranges continuing from the last known one
		val emptyTRange = timeRanges.firstOrNull { it == TimeRange.UNBOUNDED }
		// Example: the last known range ends at 1000 with interval 50, so the following slots get
		// 1001..1050, 1051..1100 and so on to the end.
		if (emptyTRange != null) {
			val trangeIndex = timeRanges.indexOf(emptyTRange)
			var last = timeRanges[trangeIndex - 1].to
			for (i in trangeIndex until slots) {
				timeRanges[i] = TimeRange(last + 1, last + timeInterval)
				last += timeInterval
			}
		}
		
		
		if (!isPreview)
			setOnMouseMoved { trackMovement(it.x, it.y) }
	}
	
	private fun trackMovement(x: Double, y: Double) {
		// Repaint first so the previous marker and labels are erased.
		onResize()
		val r = 5.0
		// Snap to the nearest sample point
		val xx = xCoords.minBy { abs(x - it) }
		graphicsContext2D.run {
			save()
			lineWidth = 0.5
			stroke = Color.GRAY
			
			xx?.let {
				// Indices 0 and 1 both sit at x = 0, so the left closing point is mapped onto the
				// first data point.
				val ix = xCoords.indexOfFirst { it == xx }.coerceAtLeast(1)
				fill = excColor.saturate()
				val ey = excYCoords[ix]
				fillOval(xx - r, ey - r, r * 2, r * 2)
				
				fill = durColor.saturate()
				val cy = durYCoords[ix]
				fillOval(xx - r, cy - r, r * 2, r * 2)
				
				// Coordinate indices 1..20 map to data slots 0..19; the cap bounds the result to
				// the last slot.
				val tix = (ix - 1).coerceAtMost(slots - 1)
				val trange = timeRanges[tix]
				val eVal = meanExcDensities[tix]
				val offVal = meanOffCpu[tix]
				
				font = robotoMedium20
				// In the right fifth of the canvas the text moves to the left of the cursor so it
				// stays inside.
				textAlign = if (x < .8 * width) TextAlignment.LEFT else TextAlignment.RIGHT
				textBaseline = VPos.CENTER
				
				val x2 = x + if (x < .8 * width) 10 else -10
				var y2 = y
				fill = excColor.saturate()
				// Fractions are shown as percentages, e.g. 0.0345 prints as 3.45.
				fillText("%.2f".format(eVal * 100), x2, y2)
				y2 += 20
				fill = durColor.saturate()
				fillText("%.2f".format(offVal * 100), x2, y2)
				y2 += 20
				fill = Color.GRAY
				fillText(formatter.format(trange.from.dateTime()), x2, y2)
				y2 += 20
				fillText(formatter.format(trange.to.dateTime()), x2, y2)
			}
			
			
			val snapX = xx ?: x
			strokeLine(snapX, 0.0, snapX, height)
			restore()
		}
		
	}
	
	private fun drawGrid(c: Color, ys: Double) = graphicsContext2D.run {
		save()
		setLineDashes(*dash)
		lineWidth = 0.5
		stroke = c
		fill = c
		// Lines at 1..4 tenths of the height below ys are labelled 80..20%, matching the
		// half-height scale used in onResize.
		val h = height / 10
		for (i in 1..4) {
			val y = ys + h * i
			textAlign = TextAlignment.LEFT
			textBaseline = VPos.CENTER
			fillText("${100 - i * 20}%", 3.0, y)
			strokeLine(30.0, y, width, y)
		}
		restore()
	}
	
	// Fills the area, then outlines it in a more saturated shade of the same color.
	private fun draw(c: Color, xPoints: DoubleArray, yPoints: DoubleArray) = graphicsContext2D.run {
		save()
		lineWidth = 2.5
		lineCap = StrokeLineCap.ROUND
		lineJoin = StrokeLineJoin.ROUND
		
		fill = c
		fillPolygon(xPoints, yPoints, xPoints.size)
		stroke = c.saturate()
		strokePolygon(xPoints, yPoints, xPoints.size)
		
		restore()
	}
	
	fun onResize() = graphicsContext2D.run {
		clearRect(0.0, 0.0, width, height)
		fill = Color.WHITE
		fillRect(0.0, 0.0, width, height)
		
		xCoords[0] = 0.0
		for (it in 1..slots) {
			// Data points span the width evenly: with 20 slots, point k sits at (k-1)/19 of the
			// width.
			xCoords[it] = (it - 1) * width / (slots - 1)
		}
		xCoords[slots + 1] = width
		
		excYCoords[0] = height.div(2)
		excYCoords[slots + 1] = height.div(2)
		meanExcDensities.forEachIndexed { index, d ->
			excYCoords[index + 1] = height.div(2) - d * height.div(2)
		}
		
		durYCoords[0] = height
		durYCoords[slots + 1] = height
		meanOffCpu.forEachIndexed { index, d ->
			durYCoords[index + 1] = height - d * height.div(2)
		}
		
		
		// The off-CPU area is drawn first so the error area paints over it.
		draw(durColor, xCoords, durYCoords)
		draw(excColor, xCoords, excYCoords)
		
		if (isPreview) {
			save()
			stroke = Color.GRAY
			strokeRect(0.0, 0.0, width, height)
			textAlign = TextAlignment.RIGHT
			fill = Color.GRAY
			fillText("Interval: ${timeInterval.toElapsedTime()}", width - 6, 12.0)
			restore()
		} else {
			drawGrid(Color.DARKRED, 0.0)
			drawGrid(Color.DARKGREEN, height.div(2))
		}
	}
}
