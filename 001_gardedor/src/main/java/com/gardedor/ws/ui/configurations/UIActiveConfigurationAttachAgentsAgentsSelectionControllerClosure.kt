package com.gardedor.ws.ui.configurations

import com.gardedor.ws.model.WSAgent

/**
 * Used to tell the model which WSAgent objects will be added to the configuration.
 */
internal class UIActiveConfigurationAttachAgentsAgentsSelectionControllerClosure(private val activeConfiguration: UIActiveConfiguration) : (List<WSAgent>) -> Unit {
    override fun invoke(agentsList: List<WSAgent>) {
        // The completion callback is empty, so nothing in the UI changes after attaching.
        activeConfiguration.configuration.attachAgents(agentsList) {}
    }
}
