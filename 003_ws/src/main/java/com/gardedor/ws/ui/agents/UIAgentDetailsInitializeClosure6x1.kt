/*
 * Binds the system-properties text to the current agent's property, dropping any earlier binding
 * first, then requests that agent's properties from the manager service with a follow-up callback.
 */
package com.gardedor.ws.ui.agents

import com.gardedor.ws.managerService

internal class UIAgentDetailsInitializeClosure6x1(val handler: InitializeHandler): Runnable {
    override fun run() {
        if (handler.details.systemProperties.textProperty().isBound)
            handler.details.systemProperties.textProperty().unbind()

        handler.details.systemProperties.textProperty().bind(handler.details.currentAgent.systemProperties)
        managerService.pullSystemProperties(handler.details.currentAgent.id, UIAgentDetailsInitializeClosure6x1x1(this))
    }
}
