package com.gardedor.ws.ui.agents

import com.gardedor.ws.managerService
import javafx.application.Platform

/**
 * Binds the system properties area to the current agent's system properties
 * and refreshes them, sorted, from the agent.
 * @property details com.gardedor.ws.ui.agents.UIAgentDetails
 * @constructor creates a system properties initialize lambda
 */
internal class UIAgentDetailsInitializeClosure6(private val details: UIAgentDetails) : () -> Unit {
    override fun invoke() = Platform.runLater {
                    if (details.systemProperties.textProperty().isBound) {
                        // Releases any earlier binding so the area follows only the current
                        // agent's property.
                        details.systemProperties.textProperty().unbind()
                    }
                    details.systemProperties.textProperty().bind(details.currentAgent.systemProperties)
                    managerService.pullSystemProperties(details.currentAgent.id) { s ->
                        val props = s.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val ps: List<String> = listOf(*props)
                        // Sorted by the whole line, so properties come out in plain string order.
                        val sz = ps.sorted()
                        val sb = StringBuffer()
                        for (element in sz) {
                            sb.append("$element\n")
                        }
                        // The property update is posted to the FX thread, and the bound text area
                        // then picks it up.
                        Platform.runLater {
                            details.currentAgent.systemProperties.set(sb.toString())
                        }
                    }
                }
}
