package com.gardedor.ws.ui.agents

import javafx.application.Platform

/**
 * Stores the system properties pulled from the agent, sorted, one per line.
 */
internal class UIAgentDetailsInitializeClosure6x1x1(private val parent: UIAgentDetailsInitializeClosure6x1): (String) -> Unit {
    override fun invoke(properties: String) {
        val sortedProperties = properties.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.sorted()
        val sb = StringBuffer()
        for (element in sortedProperties) {
            sb.append("$element\n")
        }
        Platform.runLater {
            parent.handler.details.currentAgent.systemProperties.set(sb.toString())
        }
    }
}
