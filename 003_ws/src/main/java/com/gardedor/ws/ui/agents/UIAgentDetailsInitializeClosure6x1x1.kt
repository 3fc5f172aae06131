package com.gardedor.ws.ui.agents

import javafx.application.Platform

/**
 * Stores the system properties pulled from the agent, sorted, one per line.
 */
internal class UIAgentDetailsInitializeClosure6x1x1(private val parent: UIAgentDetailsInitializeClosure6x1): (String) -> Unit {
    override fun invoke(s: String) {
        val props = s.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val sz = listOf(*props).sorted()
        val sb = StringBuffer()
        for (element in sz) {
            sb.append("$element\n")
        }
        Platform.runLater {
            parent.handler.details.currentAgent.systemProperties.set(sb.toString())
        }
    }
}
