/*
 * Writes the view's entry point to a JSON file, together with its application and agent instance
 * name, and logs any failure through severe instead of throwing.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.RootCallSerializable
import com.gardedor.ws.model.findAgent
import com.gardedor.ws.service.severe
import java.io.File

internal class EntryPointViewExportStackClosure1x1(private val file: File, private val view: EntryPointView) : ()->Unit {
    override fun invoke() {
        try {
            val path = file.absolutePath
            // Appends .json unless the path already ends with it, so /tmp/a becomes /tmp/a.json.
            val filename = when(path.endsWith(".json")) {
                true -> path
                else -> "$path.json"
            }
            // Falls back to "unknown" when no agent or instance name is found for the id.
            val agentInstance = view.entryPoint.agentId.let { findAgent(it)?.agent?.instanceName } ?: "unknown"
            val st = RootCallSerializable(view.application, agentInstance, view.entryPoint)
            File(filename).writeText(st.serialize())
        } catch (ex: Throwable) {
            severe(exception = ex)
        }
    }

}
