/*
 * Wraps a recorded Call as read-only text and number getters for display. The clock time and the
 * asm Method are built once, when the wrapper is made. The other getters read the Call each time
 * they are read.
 */
package com.gardedor.ws.model

import org.objectweb.asm.commons.Method
import com.gardedor.ws.managerService
import com.gardedor.ws.fdbc.database.Call
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.misc.humanReadableMethod
import com.gardedor.ws.misc.humanReadableMethodPreview
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

class CallWrapper(val c: Call) {
    private val popTime =
        Instant.ofEpochMilli(c.timestamp)

    /**
     * Keeps only the time of day in the system default zone. The zone is read once, at
     * construction, so `time` does not change if the default zone changes later.
     */
    private val localTime =
        LocalDateTime.ofInstant(popTime, ZoneId.systemDefault()).toLocalTime()

    val method = Method(c.methodSymbol.name, c.methodSymbol.description)

    val methodName: String
        get() = c.methodSymbol.name

    val className: String
        get() = c.classSymbol.name

    val component: String
        get() = humanReadableMethodPreview(method)

    val signature: String
        get() = c.methodSymbol.description

    val time: String
        get() = localTime.toString()

    val duration: Long
        get() = c.duration

    val cpu: Long
        get() = c.cpuTime

    val errors: Int
        get() = c.internalErrorsCount

    val paramsPreview: String
        get() =
            if (managerService.hasPermission(UserPermission.VIEW_PARAMETERS))
                c.paramsPreview
            else
                "******"

    val methodHumanReadable: String
        get() =
            if (methodName != "unknown" && c.methodSymbol.description != "unknown")
                humanReadableMethod(Method(methodName, c.methodSymbol.description))
            else
                "unknown"
}
