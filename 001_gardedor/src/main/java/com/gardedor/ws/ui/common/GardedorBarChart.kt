/*
 * Buckets invocation values between minTime and maxTime into 50 bars once, during construction,
 * then paints them onto the Canvas with date labels underneath. Nothing is drawn until a caller
 * invokes redraw, which sizes bars from the current width and stores each bar's bounds in its
 * Rectangle. Clicks hit-test those bounds, so selection needs a prior redraw; a hit sets
 * selectedBar, repaints and calls onSelected, while a miss clears it and calls onUnselected.
 */
package com.gardedor.ws.ui.common

import com.gardedor.ws.server.Invocation
import java.text.SimpleDateFormat
import java.util.Date
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.geometry.VPos
import javafx.scene.canvas.Canvas
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import javafx.scene.text.FontSmoothingType
import javafx.scene.text.TextAlignment

class GardedorBarChart(
    private val minTime: Long,
    private val maxTime: Long,
    private val data: List<Invocation>,
    private val onUnselected: () -> Unit,
    private val onSelected: (Double, Long, Long, Long) -> Unit
) : Canvas() {

    private val BARS = 50
    private val BARWIDTH = 10.0
    private val BARSPACING = 2.0
    private val BARHEIGHT = 1.0
    private val XMARGIN = 5.0
    private var YMARGIN = 0.0

    private val selectedBarColor = Color.web("#4997FF")
    private val unselectedBarColor = Color.web("#2546CF")
    private val emptyBarColor = Color.rgb(73, 151, 255, 0.1)
    private val fontColor = selectedBarColor.darker()

    var maxCount: Long = 0L
        private set
    private var minCount: Long = Long.MAX_VALUE

    private val barWidth = SimpleDoubleProperty(0.0)
    private val selectedBar = SimpleObjectProperty<Bar>()

    private val formatTime = SimpleDateFormat("HH:mm, d MMM")
    /**
     * Declared after maxCount and minCount so their initializers have already run when initBars
     * updates them; moved above them, those initializers would reset the computed values.
     */
    private val bars = initBars()

    data class Bar(
        var t1: Long = 0L,
        var t2: Long = 0L,
        var count: Long = 0L,
        val rect: Rectangle = Rectangle(),
        var pos: Int = 0
    )

    init {
        style = "-fx-background-radius: 10px; -fx-border-radius: 10px; -fx-border-color: -gardedor-grey;"
        graphicsContext2D.fontSmoothingType = FontSmoothingType.GRAY
        graphicsContext2D.fill = Color.TRANSPARENT
        // Hit-testing uses only the x coordinate against the bounds left by the last redraw, and
        // skips empty bars.
        setOnMouseClicked {
            val bar = bars.find { b ->
                it.x >= b.rect.x && it.x <= b.rect.x + b.rect.width && b.count > 0
            }
            if (bar != null) {
                selectedBar.value = bar
                onSelected(it.x, bar.count, bar.t1, bar.t2)
                redraw()
            } else if (selectedBar.value != null) {
                selectedBar.value = null
                redraw()
                onUnselected()
            }
        }
    }

    private fun renderBar(x: Double, w: Double, h: Double, bar: Bar) {
        if (0L == bar.count) return

        // h is a fraction of canvas height, clamped to at least one pixel and at most the height
        // inside the vertical margins; height 100 and h 0.004 give 0.4, drawn as 1.
        val barHeight = height * h
        val barHeightTrunced =
            (if (barHeight < BARHEIGHT) BARHEIGHT else barHeight)
                .let { if (it > height - 2 * YMARGIN) height - 2 * YMARGIN else it }
        val y = height - YMARGIN - barHeightTrunced

        bar.rect.let {
            it.x = x
            it.y = y
            it.width = w
            it.height = barHeightTrunced
        }

        graphicsContext2D.let {
            it.save()
            it.fill = if (selectedBar.value === bar) selectedBarColor else unselectedBarColor
            it.fillRoundRect(x, y, w, barHeightTrunced, 10.0, 10.0)
            it.restore()
        }
    }

    /**
     * Draws the faint full-height backdrop behind every bar slot and records its bounds; renderBar
     * overwrites them for non-empty bars.
     */
    private fun renderDummyBar(x: Double, w: Double, bar: Bar) {
        val barHeightTrunced =
            height
                .let { if (it > height - 2 * YMARGIN) height - 2 * YMARGIN else it }
        val y = height - YMARGIN - barHeightTrunced

        bar.rect.let {
            it.x = x
            it.y = y
            it.width = w
            it.height = barHeightTrunced
        }

        graphicsContext2D.let {
            it.save()
            it.fill = emptyBarColor
            it.fillRoundRect(x, y, w, barHeightTrunced, 10.0, 10.0)
            it.restore()
        }
    }

    private fun initBars(): Array<Bar> {
        val arrayy = Array(BARS) {
            Bar()
        }
        // Integer division: a span of 1000 ms gives 20 ms per bar, and any remainder falls past
        // the last bar.
        val tdiff = (maxTime - minTime) / BARS

        data.asSequence()
            .filter { it.timestamp >= minTime }
            .forEach {
                // Offsets beyond the last bucket are clamped into bar 49, e.g. 1005 / 20 = 50
                // becomes 49; tdiff is floored at 1 so spans under 50 ms do not divide by zero.
                val index = ((it.timestamp - minTime) / tdiff.coerceAtLeast(1L)).toInt().coerceAtMost(BARS - 1)

                val bar = arrayy[index]
                // Bars sum each invocation's value rather than counting invocations.
                bar.count += it.value

                if (maxCount < arrayy[index].count)
                    maxCount = arrayy[index].count
            }

        var ct = minTime
        arrayy.forEachIndexed { index, bar ->
            bar.t1 = ct
            bar.t2 = bar.t1 + tdiff
            ct = bar.t2 + 1

            bar.pos = index

            // minCount ends as the smallest non-zero count, or stays Long.MAX_VALUE when every bar
            // is empty.
            if (bar.count in 1 until minCount)
                minCount = bar.count
        }

        return arrayy
    }

    private fun redrawXScale() {
        val sections = 4
        val w = (width - 2 * XMARGIN) / sections
        val tdiff = (maxTime - minTime) / sections

        graphicsContext2D.run {
            save()
            textBaseline = VPos.TOP
            textAlign = TextAlignment.CENTER
            fill = fontColor
            stroke = fontColor
            lineWidth = 1.2

            for (i in 1..(sections - 1)) {
                fillText(formatTime.format(Date(minTime + i * tdiff)), i * w, height - YMARGIN)
                strokeLine(i * w, height - YMARGIN, i * w, height - YMARGIN + 2)
            }
            textAlign = TextAlignment.LEFT
            fillText(formatTime.format(Date(minTime)), XMARGIN, height - YMARGIN)
            strokeLine(XMARGIN, height - YMARGIN, XMARGIN, height - YMARGIN + 2)

            textAlign = TextAlignment.RIGHT
            fillText(formatTime.format(Date(maxTime)), width - XMARGIN, height - YMARGIN)
            strokeLine(width - XMARGIN, height - YMARGIN, width - XMARGIN, height - YMARGIN + 2)

            restore()
        }
    }

    fun redraw() {
        val w = width

        graphicsContext2D.run {
            clearRect(0.0, 0.0, w, height)
            fillRect(0.0, 0.0, w, height)
        }

        // Width is split into 51 bar widths after margins and 49 gaps; width 700 gives (700 - 10 -
        // 98) / 51 ≈ 11.6.
        val bw = (w - 2 * XMARGIN - ((BARS - 1) * BARSPACING)) / (BARS + 1)
        // A canvas this narrow is left cleared, and bar bounds keep their previous values.
        if (bw <= 0)
            return
        barWidth.value = bw

        // Shift counts down so the smallest non-empty bar still shows a visible height
        val total = maxCount - (if (maxCount > minCount) minCount else 0L)
        // Counts 5 and 105 give shift 4 and total 100, so the smallest bar gets h 0.01 and the
        // largest 1.01, clamped in renderBar. With all bars empty total is 0, but renderBar
        // returns before using h.
        val countShift = if (maxCount > minCount) minCount - 1 else 0L

        var x = XMARGIN
        var i = 0
        while (x < w && i < BARS) {
            val b = bars[i++]
            val c = if (b.count > countShift) b.count - countShift else b.count
            val h = c * 1.0 / total

            renderDummyBar(x, bw, b)
            renderBar(x, bw, h, b)

            x += bw + BARSPACING
        }
        redrawXScale()
    }
}
