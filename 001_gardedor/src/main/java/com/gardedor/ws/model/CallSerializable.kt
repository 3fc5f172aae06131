/*
 * Snapshots a Call and its nested invokees into a kotlinx-serializable tree, then encodes that
 * tree as JSON text.
 */
package com.gardedor.ws.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class CallSerializable {
    val className: String
    val method: String
    val timestamp: Long
    val duration: Int
    val cpuTime: Int
    val exception: String?
    val parameters: Map<String, String>
    val invokees: List<CallSerializable>?

    fun serialize() : String {
        // Builds a Json instance with default settings and encodes the whole tree, nested invokees
        // included.
        return Json(Json.Default) {
        }.encodeToString(CallSerializable.serializer(), this)
    }

    constructor(c: Call) {
        this.timestamp = c.timestamp
        this.duration = c.duration.toInt()
        this.cpuTime = c.cpuTime.toInt()
        this.className = c.className
        // Null invokees stay null; otherwise each child is converted recursively.
        this.invokees = c.invokees?.map { CallSerializable(it) }
        this.parameters = c.parametersMap
        this.exception = c.exceptionStackTrace
        this.method = c.methodHumanReadable
    }
}
