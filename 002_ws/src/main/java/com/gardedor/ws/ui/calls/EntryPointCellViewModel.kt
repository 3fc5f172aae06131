/*
 * Turns an EntryPoint into the strings, percentage and icon paths that a calls-list cell shows.
 * All of them are computed once in init from the root call and the entry's counters. Numbers use
 * the default locale.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.extensions.humanReadableMethodPreview
import com.gardedor.ws.extensions.toDateString
import com.gardedor.ws.extensions.toElapsedTime
import com.gardedor.ws.extensions.toLocalDate
import com.gardedor.ws.extensions.toLocalTime
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.EntryPoint
import java.text.NumberFormat
import org.objectweb.asm.commons.Method

class EntryPointCellViewModel(entryPoint: EntryPoint, val application: Application) {
  val applicationInstanceId: ApplicationInstance.Id
  val className: String
  val methodName: String
  val methodSignature: String
  val humanReadableMethodShort: String
  val threadName: String
  val time: String
  val date: String
  val exceptionsCount: String
  val registeredCallsCount: String
  val paramsPreview: String
  val durationInElapsedTime: String
  private val cpuUsage: Double
  val cpu: String
  val methodIconPath: String?
  val threadIconPath: String


  init {
    applicationInstanceId = entryPoint.agentId
    className = entryPoint.root.className
    methodName = entryPoint.root.methodName
    methodSignature = entryPoint.root.methodSignature
    // ASM's Method reads methodSignature as a JVM descriptor such as "(I)V".
    humanReadableMethodShort = humanReadableMethodPreview(
      Method(
        methodName,
        methodSignature
      )
    )
    threadName = entryPoint.thread
    // time is the date part of the timestamp, and date is its time-of-day part.
    time = entryPoint.timestamp.toLocalDate().toDateString()
    date = entryPoint.timestamp.toLocalTime().toString()
    // Integer formatting adds locale grouping, so 12345 becomes "12,345" in an English locale.
    exceptionsCount = NumberFormat.getIntegerInstance().format(entryPoint.exceptionsCount)
    registeredCallsCount = NumberFormat.getIntegerInstance().format(entryPoint.registeredCalls)
    paramsPreview = entryPoint.root.paramsPreview
    durationInElapsedTime = entryPoint.root.duration.toElapsedTime()

    // Share of wall time spent on CPU: cpuTime 30 over duration 120 gives 0.25, shown as "25%". A
    // zero duration yields 0.0 instead of NaN or Infinity.
    cpuUsage = when {
      entryPoint.root.duration == 0L -> 0.0
      else -> entryPoint.root.cpuTime.toDouble() / entryPoint.root.duration
    }
    cpu = NumberFormat.getPercentInstance().format(cpuUsage)
    methodIconPath = if (entryPoint.root.isExceptionThrown) {
      "/img/streamline-icon-flash-1@32x32.png"
    } else {
      null
    }

    // The match ignores case, so a thread named "HTTP-worker-1" gets the HTTP icon.
    threadIconPath = if (entryPoint.thread.contains("http", ignoreCase = true)) {
      "/img/streamline-icon-programming-language-http@32x32.png"
    } else {
      "/img/streamline-icon-clothes-design-thread@32x32.png"
    }
  }


}
