package com.gardedor.ws.ui.agents

import com.gardedor.ws.managerService
import javafx.application.Platform

/**
 * Clears the recent log area and fills it with the recent log pulled from the current agent.
 * @property details com.gardedor.ws.ui.agents.UIAgentDetails
 * @constructor Creates new recentLog Initialize Lambda
 */
internal class UIAgentDetailsInitializeClosure5(private val details: UIAgentDetails) : () -> Unit {
    override fun invoke() = Platform.runLater{
                // Cleared first so the previous agent's log does not stay visible while the pull
                // is pending.
                details.recentLog.text = null
                managerService.pullRecentLog(details.currentAgent.id) { s ->
                    val props = s.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val ps = listOf(*props)
                    val sb = StringBuffer()
                    for (s1 in ps) {
                        sb.append("$s1\n")
                    }
                    details.recentLog.text = sb.toString()
                }
            }
}
