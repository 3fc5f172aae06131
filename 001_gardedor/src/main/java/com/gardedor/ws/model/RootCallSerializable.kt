package com.gardedor.ws.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * An entry point's execution tree, with its application and agent instance, as written to a JSON file.
 */
@Serializable
class RootCallSerializable {
    val application: String
    val agentInstance: String
    val thread: String
    val root: CallSerializable

    fun serialize() : String {
        return Json(Json.Default) {
            prettyPrint = true
        }.encodeToString(RootCallSerializable.serializer(), this)
    }

    constructor(application: Application, agentInstance: String, entryPoint: EntryPoint) {
        this.application = application.name
        this.agentInstance = agentInstance
        this.thread = entryPoint.thread
        this.root = CallSerializable(entryPoint.root)
    }
}
