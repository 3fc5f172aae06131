/*
 * Copies a Call tree into a serializable snapshot, converting each invokee recursively, and
 * renders it as pretty-printed JSON.
 */
package com.gardedor.ws.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class CallSerializable(c: Call) {
    val className: String = c.className
    val method: String
    val timestamp: Long
    val duration: Int
    val cpuTime: Int
    val exception: String?
    val parameters: Map<String, String>
    val invokees: List<CallSerializable>?

    init {
        timestamp = c.timestamp
        // toInt narrows these values, so anything outside Int range wraps instead of failing.
        duration = c.duration.toInt()
        cpuTime = c.cpuTime.toInt()
        // Null invokees stay null, not an empty list.
        invokees = c.invokees?.map { CallSerializable(it) }
        parameters = c.parametersMap
        exception = c.exceptionStackTrace
        method = c.methodHumanReadable
    }
    fun serialize(): String =
        Json { prettyPrint = true }.encodeToString(Companion.serializer(), this)
}
