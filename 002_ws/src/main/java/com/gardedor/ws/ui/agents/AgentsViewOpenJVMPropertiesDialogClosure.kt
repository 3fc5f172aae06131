package com.gardedor.ws.ui.agents

import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.service
import javafx.application.Platform

/**
 * Pulls the agent's JVM system properties, sorted, into [WSAgent.systemProperties].
 */
internal class AgentsViewOpenJVMPropertiesDialogClosure(private val agent: WSAgent) : () -> Unit {
    override fun invoke() {
        service.pullSystemProperties(agent.connectionId) { s ->
            val props = s.split("\n").filter { it.isNotEmpty() }.sorted()
            Platform.runLater {
                agent.systemProperties.set(props.joinToString(separator = "\n", postfix = "\n"))
            }
        }
    }
}
