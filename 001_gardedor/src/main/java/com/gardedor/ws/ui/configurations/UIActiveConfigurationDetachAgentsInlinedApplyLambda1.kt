package com.gardedor.ws.ui.configurations

import com.gardedor.ws.model.WSAgent
import javafx.collections.ObservableList

/**
 * Detaches the given agents from the configuration and clears the agents selection afterwards.
 * @param detachCandidates list of agents which are to be detached
 */
internal class UIActiveConfigurationDetachAgentsInlinedApplyLambda1(private val activeConfiguration: UIActiveConfiguration, private val detachCandidates: ObservableList<WSAgent>) : () -> Unit {

    override fun invoke() {
        // Clearing sits in the callback passed to detachAgents, not after the call, so it runs
        // only when detachAgents invokes it.
        activeConfiguration.configuration.detachAgents(detachCandidates) { activeConfiguration.listAgents.selectionModel.clearSelection() }
    }
}
