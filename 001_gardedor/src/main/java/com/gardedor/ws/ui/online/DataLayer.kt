/*
 * Draws a live monitoring chart on a JavaFX canvas layer, fully redrawn on every resize or data
 * change with the newest time at the right edge. renderData reads each attached agent's snapshot
 * of pending root calls and load samples and groups them into 3-second buckets. Each call count is
 * classified into one of three latency levels using the galaxy's level0 and level1 thresholds, and
 * each agent's latest figures are written back into its attached-agent properties. renderGrid then
 * clears the canvas and draws the minute axis kept in timeAxis, and renderGraphs draws level
 * markers, stacked level areas, load lines, a column of current and maximum values, and the top
 * agent per level. Two Alarm objects keep hysteresis state between redraws so an alert fires only
 * after a rule stays violated long enough.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.fontsRegistry
import com.gardedor.ws.snapshotData
import com.gardedor.ws.fdbc.AgentLoad
import com.gardedor.ws.fdbc.PendingRootCall
import com.gardedor.ws.misc.playSound
import com.gardedor.ws.misc.sumByLong
import com.gardedor.ws.misc.toSI
import com.gardedor.ws.model.Galaxy
import com.gardedor.ws.ui.common.AbstractLayer
import com.gardedor.ws.ui.preferences.ONLINE_TIME_WINDOW_MILLIS
import com.gardedor.ws.ui.preferences.ONLINE_TIME_WINDOW_SECS
import com.gardedor.ws.ui.preferences.formatShortTime

import java.util.Date
import java.util.LinkedList
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.MINUTES
import java.util.concurrent.TimeUnit.SECONDS

import javafx.geometry.VPos
import javafx.scene.image.Image
import javafx.scene.paint.Color
import javafx.scene.paint.CycleMethod
import javafx.scene.paint.LinearGradient
import javafx.scene.paint.Stop
import javafx.scene.shape.ArcType
import javafx.scene.shape.StrokeLineCap
import javafx.scene.shape.StrokeLineJoin
import javafx.scene.text.Font
import javafx.scene.text.FontSmoothingType
import javafx.scene.text.TextAlignment

import kotlin.math.max

class DataLayer(private val galaxy: Galaxy) : AbstractLayer() {

    /**
     * Vertical gap in pixels between the stacked level sections, and between the marker row and
     * the load band.
     */
    private val vSpace = 3.0
    /**
     * Level 0 colour with 0.8 opacity, reused for the markers, the value text and the top of the
     * green gradient.
     */
    private val baseGreen = Color.rgb(140, 237, 92, 0.8)
    private val baseRed = Color.RED
    private val baseYellow = Color.YELLOW
    private val loadColor = Color.web("#11e0e0")
    private val eloadColor = Color.web("#ff6bd5")
    private val threadsColor = Color.web("#fcab20")

    private val  stops = listOf(
        Stop(0.0, Color.ORANGE),
        Stop(1.0, Color.RED)
    )
    /**
     * Proportional vertical gradient, so it runs from the top to the bottom of whatever shape it
     * fills; used for the level 2 area.
     */
    private val redGradient = LinearGradient(0.0, 0.0, 0.0, 1.0,
        true, CycleMethod.NO_CYCLE, stops)

    private val  stopsYellow = listOf(
        Stop(0.0, Color.YELLOW),
        Stop(1.0, Color.YELLOWGREEN)
    )
    private val yellowGradient = LinearGradient(
        0.0, 0.0, 0.0, 1.0,
        true, CycleMethod.NO_CYCLE, stopsYellow
    )

    private val  stopsGreen = listOf(
        Stop(
            0.0,
            baseGreen
        ),
        Stop(1.0, Color.DARKGREEN)
    )
    private val greenGradient = LinearGradient(
        0.0, 0.0, 0.0, 1.0,
        true, CycleMethod.NO_CYCLE, stopsGreen
    )

    /**
     * Number of 3-second buckets in the time window (integer division), used to size one bar; for
     * example a 600 s window gives 200 slots.
     */
    private val maxTimeSections = (ONLINE_TIME_WINDOW_SECS / 3)
    /**
     * Minute-aligned timestamps shown on the x axis; it persists across redraws and is changed
     * only in drawXAxis.
     */
    private val timeAxis = LinkedList<Long>()

    /**
     * Fraction of the width that spans the whole time window in timeToX; the remaining 10% holds
     * the value column.
     */
    private val digitsSectionShare = 0.90

    /**
     * One 3-second bucket summed over all agents: call counts per level and the error count.
     */
    data class B(val t: Long, val n0: Int, val n1: Int, val n2: Int, val e: Int)
    /**
     * Per-agent running tally per level, mutable so it can be accumulated bucket by bucket.
     */
    private data class A(val id: Long, val name: String,
                         var n0: Int = 0, var n1: Int = 0, var n2: Int = 0)
    /**
     * Load samples of one bucket summed over agents: load, error load and thread count.
     */
    data class L(val t: Long, var cnt: Long=0, var ecnt: Long=0, var thr: Long=0)

    /**
     * Large font for the current values drawn by renderVal.
     */
    private val bigFont = Font.loadFont(javaClass.getResourceAsStream("/fonts/Roboto-Medium.ttf"), 60.0)

    /**
     * alarmLevel follows the level 2 share rule and alarmExceptions the error share rule; each
     * keeps its timestamp and locked/enabled flags between redraws.
     */
    private val alarmLevel = Alarm()
    private val alarmExceptions = Alarm()

    init {
        graphicsContext2D.lineWidth = 0.8
        graphicsContext2D.fontSmoothingType = FontSmoothingType.GRAY
    }

    /**
     * Rounds down to a multiple of period, e.g. 125_500.normalize(60_000) = 120_000.
     */
    private fun Long.normalize(period: Long): Long {
        return this - (this % period)
    }

    /**
     * Puts timeZero at width + 10 and moves older times left, so the full window spans 90% of the
     * width; with width 1000 and t half a window old, x = 1010 - 0.9 * 0.5 * 1000 = 560. The width
     * is floored at minWidth.
     */
    private fun timeToX(timeZero: Long, t: Long): Double {
        return drawable.width.let { width -> max(width, minWidth) }.let { dWidth ->
            (dWidth + 10) - digitsSectionShare * (timeZero - t) * dWidth / ONLINE_TIME_WINDOW_MILLIS}
    }

    /**
     * Synchronized because it reads and changes the shared timeAxis deque.
     */
    @Synchronized
    private fun drawXAxis(timeZero: Long) {
        val radius = 3.0
        val nt = timeZero.normalize(MILLISECONDS.convert(1, MINUTES))
        // On the first call it seeds ten marks, one per minute from nt - 9 min up to nt.
        if (timeAxis.isEmpty()) {
            //backward init
            var t = nt - MILLISECONDS.convert(10, MINUTES)
            (0 until 10L).forEach { _ ->
                t += 60_000
                timeAxis.add(t)
            }
        }
        // Drops at most one mark per call once it leaves the window; marks are added at most one
        // per minute, so this keeps pace.
        if (timeAxis.first() <= nt - ONLINE_TIME_WINDOW_MILLIS)
            timeAxis.pollFirst()
        // Adds a mark only after a full minute since the last one, keeping the marks one minute
        // apart.
        if (nt - timeAxis.last() >= MILLISECONDS.convert(1, MINUTES))
            timeAxis.add(nt)
        graphicsContext2D.apply {
            textAlign = TextAlignment.CENTER
            textBaseline = VPos.TOP
            fill = galaxy.leftForeground
            timeAxis.forEach { t ->
                val xx = timeToX(timeZero, t)
                // The label sits near the bottom of the canvas, and the circle sits on the plot's
                // bottom edge at drawable.height + 10.
                fillText(formatShortTime.format(Date(t)), xx, height - 20)
                //fill axis circles
                fillArc(xx-radius, drawable.height+10-radius, 2*radius, 2*radius, 0.0, 360.0, ArcType.ROUND)
                //fill grid - vertical lines
                drawVerticalLine(xx)
            }
        }
    }

    /**
     * The three level sections and the marker/load band each get a quarter of the drawable height.
     */
    private fun sectionHeight(): Double {
        return drawable.height / 4
    }

    /**
     * Draws a 48 px alert triangle near the left edge, roughly centred on y.
     */
    private fun renderAlertImg(y: Double) {
        val sz = 48.0
        val img = Image("/img/streamline-icon-alert-triangle@48x48.png", sz, sz, true, true)
        graphicsContext2D.drawImage(img, 15.0, y - (sz/2) +4)
    }

    /**
     * Draws a w-by-w rounded square at y = 10, coloured by the level that dominates the bucket.
     */
    private fun renderBarWinner(x: Double, w: Double, level: Int) {
        val arc = 5.0
        graphicsContext2D.apply {
            save()
            // Index 0 is green, 1 is yellow, and anything higher is red.
            fill = when (level) {
                0 -> baseGreen
                1 -> baseYellow
                else -> baseRed
            }
            fillRoundRect(x, 10.0, w, w, arc, arc)
            restore()
        }
    }

    private fun renderData(timeZero: Long) {
        // Bucket width of 3 s, matching the slot count in maxTimeSections.
        val period = MILLISECONDS.convert(3, SECONDS)
        val level0 = galaxy.level0.get()
        val level1 = galaxy.level1.get()
        // Bucket time to all pending calls from every agent in that bucket; keys come out
        // unordered and are sorted later.
        val map = LinkedHashMap<Long, MutableList<PendingRootCall>>()
        val loadMap = LinkedHashMap<Long, MutableList<AgentLoad>>()
        // Each agent's totals over all its buckets, used to find the top agent per level.
        val tops = ArrayList<A>()
        galaxy.agents.forEach { attached ->
            attached.agent?.run {
                val agentTotal = A(this.id, this.name)
                val snapshot = snapshotData[this.id]
                // lastTime and currentTally keep the counts of a bucket whenever its time is later
                // than the bucket visited just before it.
                var lastTime = 0L
                var currentTally = A(this.id, this.name)
                snapshot?.ongoingData?.run {
                    this.groupBy { it.normalizedTime(period) }.forEach { (t, l) ->
                        map.computeIfAbsent(t) { ArrayList() }.addAll(l)
                        var n0 = 0
                        var n1 = 0
                        var n2 = 0
                        l.forEach { p ->
                            when {
                                // Counts are weighted by p.count; with level0 = 100 and level1 =
                                // 500, an elapsed time of 300 adds to n1 and 600 adds to n2.
                                p.elapsedTime <= level0 -> n0 += p.count
                                p.elapsedTime <= level1 -> n1 += p.count
                                else -> n2 += p.count
                            }
                        }
                        agentTotal.n0 += n0
                        agentTotal.n1 += n1
                        agentTotal.n2 += n2
                        if (lastTime < t) {
                            //keep latest
                            currentTally.n0 = n0
                            currentTally.n1 = n1
                            currentTally.n2 = n2
                        }
                        lastTime = t
                    }
                }
                tops.add(agentTotal)
                // Load samples from all agents are pooled by their normalized timestamp.
                snapshot?.ongoingLoad?.forEach { l ->
                    val nt = l.timestamp.normalize(period)
                    loadMap.computeIfAbsent(nt) { LinkedList<AgentLoad>() }.add(l)
                }
                // The last sample in the list supplies the agent's current load, threads and error
                // load; with no samples all three become 0.
                val lastLoad = snapshot?.ongoingLoad?.lastOrNull()
                val lastLoadValue = lastLoad?.load ?: 0L
                attached.currentLoad.set(lastLoadValue)
                attached.currentThreadsCount.set(lastLoad?.threads ?: 0L)
                attached.currentELoad.set(lastLoad?.eload ?: 0L)
                attached.currentLevel0.set(currentTally.n0.toLong())
                attached.currentLevel1.set(currentTally.n1.toLong())
                attached.currentLevel2.set(currentTally.n2.toLong())
            }
        }
        // Agents with zero on a level are excluded, so the result is null when no agent has that
        // level, and renderTop then prints "-".
        val topLevel0 = tops.filter { it.n0>0 }.maxByOrNull { it.n0 }
        val topLevel1 = tops.filter { it.n1>0 }.maxByOrNull { it.n1 }
        val topLevel2 = tops.filter { it.n2>0 }.maxByOrNull { it.n2 }
        // Re-tallies each bucket across all agents with the same thresholds; errors are summed
        // from ecount whatever the call's level.
        val bb = map.map { (t, l) ->
            var n0 = 0
            var n1 = 0
            var n2 = 0
            var errors = 0
            l.forEach { p ->
                when {
                    p.elapsedTime <= level0 -> n0 += p.count
                    p.elapsedTime <= level1 -> n1 += p.count
                    else -> n2 += p.count
                }
                errors += p.ecount
            }
            B(t, n0, n1, n2, errors)
        }.sortedBy { it.t }

        // One L per load bucket, sorted by time like bb.
        val loadList = loadMap.map { (t, l) ->
            L(t,
                l.sumByLong { it.load },
                l.sumByLong { it.eload },
                l.sumByLong { it.threads })
        }.sortedBy { it.t }

        // The grid clears the canvas first, so the graphs must be drawn after it.
        renderGrid(timeZero)
        renderGraphs(timeZero, bb, loadList, topLevel0, topLevel1, topLevel2)
    }

    /** Implement alarm's Hysteresis */
    private fun checkAlert(timeZero: Long, alarm: Alarm, isRuleViolated: () -> Boolean) {
        // Hysteresis: the first violating redraw records tstamp, and only when violations persist
        // for alarmThresholdDuration seconds (times 1000 for ms) does the alarm lock, play the
        // sound once and enable. With a 5 s duration and violations at 0, 3000 and 6000 ms, it
        // fires at 6000. Any redraw without a violation resets all three fields.
        if (isRuleViolated.invoke()) {
            if (alarm.locked)
            // the alarm has already been raised
                return
            //alert remains deactivated
            if (0L == alarm.tstamp) {
                //first time
                alarm.tstamp = timeZero
            }
            if (timeZero - alarm.tstamp >= galaxy.alarmThresholdDuration.get()*1000) {
                // locked stops the sound from repeating while the violation continues.
                alarm.locked = true
                alarm.tstamp = timeZero
                playSound()
                alarm.enabled = true
                return
            } else {
                return
            }
        } else {
            alarm.enabled = false
            alarm.locked = false
            alarm.tstamp = 0
        }
    }

    /**
     * Layout: HH is the common baseline at drawable.height + 10, hh is one section height, and ww
     * is the pixel width of one 3-second slot.
     */
    private fun renderGraphs(timeZero:Long, bb: List<B>, loadList: List<L>,
                             topLevel0: A?, topLevel1: A?, topLevel2: A?) {
        val xspace = 1.0
        // For example, width 900 with 200 slots gives ww = 4.5, and ww2 = 3.5 after the 1 px gap.
        val ww = drawable.width / maxTimeSections
        val ww2 = ww - xspace
        val HH = drawable.height + 10
        val hh = sectionHeight()
        // The load band fills the top section below the marker squares (which start at y = 10 and
        // are ww tall), minus four gaps.
        val loadH = hh - 4*vSpace - ww
        val loadY0 = 10.0 + ww + vSpace
        var n0max = 0
        var n1max = 0
        var n2max = 0
        var n0sum = 0
        var n1sum = 0
        var n2sum = 0
        // The per-level maxima scale the areas, and the sums feed the top-agent shares.
        bb.forEach { bucket ->
            if (n0max<bucket.n0)
                n0max = bucket.n0
            if (n1max<bucket.n1)
                n1max = bucket.n1
            if (n2max<bucket.n2)
                n2max = bucket.n2
            n0sum += bucket.n0
            n1sum += bucket.n1
            n2sum += bucket.n2
        }
        val lcmax = loadList.maxByOrNull { it.cnt }?.cnt ?: 0
        val lemax = loadList.maxByOrNull { it.ecnt }?.ecnt ?: 0
        val thrMax = loadList.maxByOrNull { it.thr }?.thr ?: 0
        val levels = IntArray(3)

        val llSize = loadList.size
        val xx = DoubleArray(llSize)
        val load = DoubleArray(llSize)
        val ee = DoubleArray(llSize)
        val thr = DoubleArray(llSize)
        // With no data the latest values fall back to an all-zero record at timeZero, so both
        // alarm rules evaluate false and the panel shows zeros.
        val bLatest = if (bb.isEmpty()) B(timeZero, 0,0,0,0) else bb.last()
        val lLatest = if (loadList.isEmpty()) L(timeZero, 0,0,0) else loadList.last()

        // Level rule: the level 2 share of the latest bucket in percent; for n0 = 70, n1 = 20 and
        // n2 = 10 the share is 10%, which violates a threshold of 5.
        checkAlert(timeZero, alarmLevel) {
            //here alert's rule is defined
            val latestSum = with(bLatest) {
                n0 + n1 + n2
            }
            val share = if (latestSum > 0)
                bLatest.n2 * 100.0 / latestSum else 0.0
            share > galaxy.alarmThreshold.get()
        }

        // Error rule: ecnt as a percent of cnt in the latest load bucket; 3 errors out of 60 gives
        // 5%.
        checkAlert(timeZero, alarmExceptions) {
            val excShare = if (lLatest.cnt > 0) {
                lLatest.ecnt * 100.0 / lLatest.cnt
            } else 0.0
            excShare > galaxy.alarmExcShare.get()
        }

        // Scales each level so its maximum reaches 90% of the section height; a zero maximum
        // leaves every point on the baseline.
        val heightUnit0 = if (n0max>0) hh * 0.9 / n0max else 0.0
        val heightUnit1 = if (n1max>0) hh * 0.9 / n1max else 0.0
        val heightUnit2 = if (n2max>0) hh * 0.9 / n2max else 0.0

        var index = 0
        // Two extra slots hold the left and right points that close each polygon at its baseline.
        val levelXX = DoubleArray(bb.size + 2)
        val level0Vals = DoubleArray(bb.size + 2)
        val level1Vals = DoubleArray(bb.size + 2)
        val level2Vals = DoubleArray(bb.size + 2)

        var lIndex = 0
        bb.forEachIndexed { idx, bucket ->
            val x = timeToX(timeZero, bucket.t) - ww2 / 2.0
            // The first bucket adds a point on the section baselines, so each filled area starts
            // from the bottom of its section.
            if (idx == 0) {
                //synthetic one
                levelXX[lIndex] = x
                level0Vals[lIndex] = HH
                level1Vals[lIndex] = HH - sectionHeight()
                level2Vals[lIndex] = HH - 2 * sectionHeight()
                lIndex++
            }
            // Buckets left of x = 10 lie outside the plot and are skipped.
            if (x >= 10.0) {
                //chart area
                levels[0] = bucket.n0
                levels[1] = bucket.n1
                levels[2] = bucket.n2
                // When counts tie, indexOf picks the lowest level.
                val level = levels.max()!!
                val winnerLevel = levels.indexOf(level)
                renderBarWinner(x, ww2, winnerLevel)
                levelXX[lIndex] = x
                level0Vals[lIndex] = HH - bucket.n0 * heightUnit0
                // Level 1 is stacked one section plus vSpace above level 0, and level 2 two
                // sections plus 2 * vSpace above it.
                level1Vals[lIndex] = HH - sectionHeight() - bucket.n1 * heightUnit1 - vSpace
                level2Vals[lIndex] = HH - 2 * sectionHeight() - bucket.n2 * heightUnit2 - 2 * vSpace
                lIndex++
            }
        }
        // Closes each area by returning to the baselines at the last x.
        if (lIndex > 0) {
            //another (right-side) synthetic one
            levelXX[lIndex] = levelXX[lIndex-1]
            level0Vals[lIndex] = HH
            level1Vals[lIndex] = HH - sectionHeight()
            level2Vals[lIndex] = HH - 2 * sectionHeight()
            lIndex++
        }

        // Each y rises from the bottom of the load band in proportion to its maximum; error load
        // is scaled by the load maximum so both lines share one scale.
        loadList.forEach { sample ->
            val x = timeToX(timeZero, sample.t)
            if (x >= 10.0) {
                xx[index] = x
                load[index] = loadY0 + loadH - loadH * sample.cnt / lcmax
                ee[index] = loadY0 + loadH - if (lcmax>0) loadH * sample.ecnt / lcmax else 0.0
                thr[index] = loadY0 + loadH - loadH * sample.thr / thrMax
                index++
            }
        }

        graphicsContext2D.apply {
            save()
            lineWidth = 5.0
            lineCap = StrokeLineCap.ROUND
            lineJoin = StrokeLineJoin.ROUND
            stroke = loadColor
            // index limits each polyline to the points actually filled.
            strokePolyline(xx, load, index)
            stroke = eloadColor
            strokePolyline(xx, ee, index)
            stroke = threadsColor
            strokePolyline(xx, thr, index)

            //level areas
            lineWidth = 3.0
            fill = greenGradient
            stroke = Color.DARKGREEN
            fillPolygon(levelXX, level0Vals, lIndex)
            strokePolyline(levelXX, level0Vals, lIndex)
            fill = yellowGradient
            stroke = Color.YELLOWGREEN
            fillPolygon(levelXX, level1Vals, lIndex)
            strokePolyline(levelXX, level1Vals, lIndex)
            fill = redGradient
            stroke = Color.RED
            fillPolygon(levelXX, level2Vals, lIndex)
            strokePolyline(levelXX, level2Vals, lIndex)

            restore()
        }

        graphicsContext2D.apply {
            save()
            lineWidth = 0.5
            stroke = galaxy.leftForeground
            // Section separators, starting at HH - hh and moving up by hh + vSpace each time.
            var y1 = HH - hh
            strokeLine(10.0, y1, drawable.width, y1)
            y1 -= hh + vSpace
            strokeLine(10.0, y1, drawable.width, y1)
            y1 -= hh + vSpace
            strokeLine(10.0, y1, drawable.width, y1)

            fill = Color.rgb(30, 30, 30)
            // Dark background for the value column, 10% of the width floored at minWidth.
            fillRect(10.0, 10.0, (1-digitsSectionShare) * max(drawable.width, minWidth), drawable.height)
            restore()
        }

        // render right side values
        val right = (1-digitsSectionShare) * max(drawable.width, minWidth)
        // The column is split into six equal rows: load, threads, errors, level 2, level 1 and
        // level 0.
        val hhh = drawable.height / 6
        var y = 10.0
        renderVal(lLatest.cnt.toSI(), lcmax.toSI(), 10.0, y, right, hhh, loadColor, "LOAD")
        y += hhh
        renderVal(lLatest.thr.toSI(), thrMax.toSI(), 10.0, y, right, hhh, threadsColor, "THREADS")
        y += hhh
        renderVal(lLatest.ecnt.toSI(), lemax.toSI(), 10.0, y, right, hhh, eloadColor, "ERRORS")
        // The error alarm icon goes on the ERRORS row, and the level alarm icon on the LEVEL 2
        // row.
        if (alarmExceptions.enabled) {
            renderAlertImg(y + hhh / 2)
        }
        y += hhh
        renderVal(bLatest.n2.toSI(), n2max.toSI(), 10.0, y, right, hhh, baseRed, "LEVEL 2")
        if (alarmLevel.enabled) {
            renderAlertImg(y + hhh / 2)
        }
        y += hhh
        renderVal(bLatest.n1.toSI(), n1max.toSI(), 10.0, y, right, hhh, baseYellow, "LEVEL 1")
        y += hhh
        renderVal(bLatest.n0.toSI(), n0max.toSI(), 10.0, y, right, hhh, baseGreen, "LEVEL 0")

        renderTop(topLevel0, topLevel1, topLevel2, n0sum, n1sum, n2sum, HH)
    }

    /**
     * A dashed grid line spanning the plot height; save/restore keeps the dash pattern from
     * affecting later drawing.
     */
    private fun drawVerticalLine(x: Double) {
        graphicsContext2D.apply {
            save()
            setLineDashes(*dash)
            lineWidth = 0.5
            stroke = galaxy.leftForeground
            strokeLine(x, 10.0, x, drawable.height + 10.0)
            restore()
        }
    }

    /**
     * Draws the current value large at the centre of the cell, the label two font sizes below it,
     * "MAX" at the bottom left and the maximum value just above it.
     */
    private fun renderVal(v: String, mv: String, x: Double, y: Double, w: Double, h: Double, color: Color, description: String) {
        graphicsContext2D.save()
        with(graphicsContext2D) {
            textAlign = TextAlignment.CENTER
            textBaseline = VPos.CENTER
            font = bigFont
            fill = color
            fillText(v, x + w / 2, y + h / 2 )
            font = Font.getDefault()
            textAlign = TextAlignment.CENTER
            textBaseline = VPos.TOP
            val labelFont = getFont()
            // The label's offset uses the size of the default font that was just set.
            fillText(description, x + w/2, y + h/2 + 2*labelFont.size)

            textAlign = TextAlignment.LEFT
            textBaseline = VPos.BOTTOM
            fillText("MAX", x + 10, y + h)
            val maxFont = getFont()
            val yy = y + h - maxFont.size
            fill = color
            // The maximum value uses the font registered under "ARIAL".
            font = fontsRegistry["ARIAL"] as Font
            textAlign = TextAlignment.LEFT
            textBaseline = VPos.BOTTOM
            fillText(mv, x + 10, yy)
        }
        graphicsContext2D.restore()
    }

    /**
     * Writes the top agent's name and share at the top of each level section; an agent with 30 of
     * 120 level 2 calls shows 25.0%.
     */
    private fun renderTop(topLevel0: A?, topLevel1: A?, topLevel2: A?,
                          n0sum: Int,
                          n1sum: Int,
                          n2sum: Int, HH: Double) {
        val hh = sectionHeight()
        val share0 = topLevel0?.let{ it.n0 * (100.0/n0sum)}
        val share1 = topLevel1?.let{ it.n1 * (100.0/n1sum)}
        val share2 = topLevel2?.let{ it.n2 * (100.0/n2sum)}

        with(graphicsContext2D) {
            save()
            textAlign = TextAlignment.LEFT
            textBaseline = VPos.TOP
            // Font size is a twelfth of a section height.
            val fs = sectionHeight() / 12
            font = Font.font(fs)
            // Starts 20 px past the value column, using the unfloored drawable width.
            val x = 20.0 + (1-digitsSectionShare) * drawable.width
            var y = HH - hh
            fill = baseGreen
            val t0 = topLevel0?.let { "%s (%.1f%%)".format( it.name, share0) } ?: "-"
            fillText(t0, x, y )

            y -= hh + vSpace
            fill = baseYellow
            val t1 = topLevel1?.let { "%s (%.1f%%)".format( it.name, share1) } ?: "-"
            fillText(t1, x, y )

            y -= hh + vSpace
            fill = baseRed
            val t2 = topLevel2?.let { "%s (%.1f%%)".format( it.name, share2) } ?: "-"
            fillText(t2, x, y )
            restore()

        }
    }

    /**
     * Fills the whole canvas with the background, outlines the drawable area, then draws the time
     * axis.
     */
    private fun renderGrid(timeZero: Long) {
        graphicsContext2D.apply {
            fill = galaxy.leftBackground
            fillRect(0.0, 0.0, width, height)
            stroke = galaxy.leftForeground
            strokeRect(drawable.x, drawable.y, drawable.width, drawable.height)
            fill = galaxy.leftForeground
        }
        //axis time
        drawXAxis(timeZero)
    }

    /**
     * Both entry points resize and then do a full redraw, with timeZero as the time at the right
     * edge.
     */
    public override fun onScreenResized(timeZero: Long) {
        resizeDrawable()
        renderData(timeZero)
    }

    fun onDataChange(timeZero: Long) {
        resizeDrawable()
        renderData(timeZero)
    }


}
