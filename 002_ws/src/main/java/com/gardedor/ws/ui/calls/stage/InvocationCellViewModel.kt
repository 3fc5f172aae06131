/*
 * Turns one Call into display-ready values for an invocation cell: text for time, depth,
 * durations, count and method, plus two ratios for the usage bars. Every property except iconPath
 * is computed once at construction, so the model is a snapshot of the call; iconPath is recomputed
 * on each read. entryPointDuration is used only as the denominator of the duration ratio.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.extensions.humanReadableMethodPreview
import com.gardedor.ws.extensions.toElapsedTime
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.Call
import org.objectweb.asm.commons.Method
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

class InvocationCellViewModel(
    private val call: Call,
    entryPointDuration: Long,
    val application: Application,
    val applicationInstanceId: ApplicationInstance.Id
) {
    val iconPath: String?
        get() {
            // A thrown exception takes priority over direction; any other direction value yields
            // null, meaning no icon path.
            return if (call.isExceptionThrown)
                "/img/streamline-icon-flash-1@32x32.png"
            else when (call.direction) {
                Call.SocketDirectionType.INBOUND -> "/img/streamline-icon-arrow-thick-left-3@32x32.png"
                Call.SocketDirectionType.OUTBOUND -> "/img/streamline-icon-arrow-thick-right-3@32x32.png"
                else -> null
            }
        }
    val className = call.className
    val methodName = call.methodName
    val methodSignature = call.methodSignature
    val treeDepth = call.visualTreeDepth.toString()
    /**
     * The timestamp is read as epoch milliseconds in the system default zone, and only the time of
     * day is kept.
     */
    val time = LocalDateTime.ofInstant(Instant.ofEpochMilli(call.timestamp), ZoneId.systemDefault()).toLocalTime().toString()
    val display = Method(methodName, methodSignature).humanReadableMethodPreview()
    /**
     * For example, callOrder 3 and stackDepth 2 give "(3,2) " followed by display.
     */
    val displayWithPosition = "(${call.callOrder},${call.stackDepth}) $display"
    /**
     * The zero check avoids dividing by zero; for example, 40 out of 160 gives 0.25.
     */
    val durUsage = if (entryPointDuration == 0L) 0.0 else call.duration.toDouble() / entryPointDuration.toDouble()
    /**
     * This is CPU time as a share of the call's own duration; for example, 30 out of 60 gives 0.5.
     */
    val cpuUsage = if (call.duration == 0L) 0.0 else call.cpuTime.toDouble() / call.duration.toDouble()
    val durationElapsedTime = call.duration.toElapsedTime()
    val cpuElapsedTime = call.cpuTime.toElapsedTime()
    /**
     * Uses the default locale's grouping, so 12345 becomes "12,345" under US-style formatting.
     */
    val selfCount = NumberFormat.getIntegerInstance().format(call.multitude)
    val paramsPreview = call.paramsPreview
}
