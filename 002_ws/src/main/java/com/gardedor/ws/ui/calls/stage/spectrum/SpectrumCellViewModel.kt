/*
 * Accumulates statistics for one method from a stream of Call records: the number of invocations
 * and any thrown exceptions. Identity and display strings are fixed from the first call, and
 * update adds each further call into the totals.
 */
package com.gardedor.ws.ui.calls.stage.spectrum

import com.gardedor.ws.extensions.humanReadableMethod
import com.gardedor.ws.extensions.humanReadableMethodPreview
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.Call
import org.objectweb.asm.commons.Method
import java.text.NumberFormat

class SpectrumCellViewModel(call: Call,
                            val application: Application,
                            val applicationInstanceId: ApplicationInstance.Id) {
    val className: String = call.className
    val methodName: String = call.methodName
    val methodSignature: String = call.methodSignature

    /**
     * The full and short labels are built from the same name and descriptor.
     */
    val humanReadableMethod: String = Method(methodName, methodSignature).humanReadableMethod()

    val humanReadableMethodShort: String = Method(methodName, methodSignature).humanReadableMethodPreview()

    private val excs = mutableListOf<Exception>()

    var callsCount: Long = 0L
        private set

    /**
     * Each read returns a fresh copy, so callers cannot alter the internal list.
     */
    val exceptions: List<Exception>
        get() = excs.toList()

    val callsCountFormatted: String get() = NumberFormat.getIntegerInstance().format(callsCount)

    fun update(call: Call) {
        // A call record can stand for several invocations, so the count grows by its multitude
        // instead of by one; e.g. multitudes 3 and 2 give 5.
        callsCount += call.multitude

        if (call.isExceptionThrown)
            // A missing stack trace is stored as "none", so each entry has text.
            excs.add(Exception(call.exceptionClassName, call.exceptionStackTrace ?: "none"))
    }

    data class Exception(val exceptionClass: String, val stackTrace: String) {
        /**
         * Returns only the class name, so list or string display shows the type without the trace.
         */
        override fun toString(): String {
            return exceptionClass
        }
    }
}
