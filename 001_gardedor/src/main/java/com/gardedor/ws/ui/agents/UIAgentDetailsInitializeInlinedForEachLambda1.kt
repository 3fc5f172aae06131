package com.gardedor.ws.ui.agents

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.ws.managerService
import com.jfoenix.controls.JFXListView

/**
 * Switches the current agent to a specific logger level when the agent is connected.
 * @property level com.gardedor.api.AbstractLoggerLevel New Logger level to set
 * @property details com.gardedor.ws.ui.agents.UIAgentDetails Details to get agent
 * @property loggerLevelList JFXListView of logger levels
 * @constructor Creates a new Logger Level Switch Action
 */
internal class UIAgentDetailsInitializeInlinedForEachLambda1(private val level: AbstractLoggerLevel,
                                                             private val details: UIAgentDetails,
                                                             private val loggerLevelList: JFXListView<*>) : () -> Unit {
    override fun invoke() {
        // When the agent is not connected the request is dropped without any notice.
        if (details.isAgentConnectedToFSM()) {
            managerService.switchLoggerLevel(details.currentAgent, level)
        }
    }
}
