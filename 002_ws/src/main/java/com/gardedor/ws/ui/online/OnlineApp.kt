/*
 * Holds live per-application state for the online view: JavaFX properties, a rolling deque of load
 * samples read by GraphCanvas, and the latest call and exception totals. updateLoad records each
 * sample, drops samples older than LOAD_PERIOD relative to the update time, and updates the alert
 * flags. exceptionsPercentage derives a ratio from the last totals. Equality follows the wrapped
 * application.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.model.Application
import com.gardedor.ws.model.FaultSetting

import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.TimeUnit

import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleLongProperty
import javafx.beans.property.SimpleObjectProperty

/**
 * Ten minutes in milliseconds (600000); it is used both for trimming samples here and for the x
 * scale in GraphCanvas.
 */
val LOAD_PERIOD = TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES)

class OnlineApp(val application: Application) {
    val isAlertNotificationVisible = SimpleBooleanProperty(false)
    val isOnBoard = SimpleBooleanProperty(true)
    val recentEventsCount = SimpleIntegerProperty(0)
    val level0Percentage = SimpleIntegerProperty(0)
    val level1Percentage = SimpleIntegerProperty(0)
    val level2Percentage = SimpleIntegerProperty(0)
    val updatedAgo = SimpleLongProperty(0L)
    val ongoingRootCalls = ConcurrentLinkedDeque<CollectedRootCall>()
    var lastUpdate = System.currentTimeMillis()
    var level0Count: Int = 0
    var level1Count: Int = 0
    var level2Count: Int = 0
    val alertSetting = SimpleObjectProperty<FaultSetting>()
    // Stays -1 until the first updateLoad; exceptionsPercentage treats it like zero and returns 0.
    private var currentCallsLoad: Long = -1L
    var currentExceptionsLoad: Long = -1L
        private set

    fun updateLoad(updateTime: Long, totalCalls: Long, totalExceptions: Long, threads: Long, alertFired: Boolean) {
        currentCallsLoad = totalCalls
        currentCallsLoad = totalCalls
        currentExceptionsLoad = totalExceptions
        ongoingRootCalls.add(CollectedRootCall(updateTime, totalCalls, threads))
        // Trimming is measured from updateTime, not the wall clock. With updateTime 1000000, a
        // sample at 399999 is removed and one at 400000 is kept.
        ongoingRootCalls.removeIf { updateTime - it.time > LOAD_PERIOD }
        if (alertFired) {
            // The counter increment is posted to the FX thread, while isAlertNotificationVisible
            // is set at once on the caller's thread.
            Platform.runLater {
                val previousCnt = recentEventsCount.get()
                recentEventsCount.set(previousCnt + 1)
            }
        }
        isAlertNotificationVisible.set(alertFired)
    }

    // Works as a two-step timer stored in the alarm. The first call only records nowInSecs. A
    // later call fires once if the alarm is hidden and durationThreshold seconds have passed, then
    // resets the timestamp and marks the alarm visible. Example: first check at 100 with threshold
    // 30 returns true at 130 or later.
    private fun alertShouldFire(nowInSecs: Long, alarm: FaultsView.AlarmVisibility, durationThreshold: Int): Boolean {
        if (alarm.lastCheckTimeInSecs == 0L) {
            alarm.lastCheckTimeInSecs = nowInSecs
            return false
        }
        if (!alarm.isVisible && nowInSecs - alarm.lastCheckTimeInSecs >= durationThreshold) {
            alarm.lastCheckTimeInSecs = 0L
            alarm.isVisible = true
            return true
        }
        return false
    }

    // Integer percentage, truncated: 7 exceptions out of 40 calls gives 700/40 = 17.
    fun exceptionsPercentage(): Int {
        return if (currentCallsLoad > 0L) {
            (currentExceptionsLoad * 100 / currentCallsLoad).toInt()
        } else {
            0
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other !is OnlineApp) {
            return false
        }
        return other.application == application
    }

    override fun hashCode(): Int {
        // Hashes the application name while equals compares whole Application objects, which stays
        // consistent only when equal applications have equal names.
        return application.name.hashCode()
    }

    // One sample: a timestamp in milliseconds, total calls and thread count.
    class CollectedRootCall(val time: Long, val count: Long, val threadsCount: Long)
}
