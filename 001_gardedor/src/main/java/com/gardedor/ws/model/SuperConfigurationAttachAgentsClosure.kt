/*
 * Handles the result of attaching agents to a SuperConfiguration; data lists the ids that were
 * attached. On success, each matching agent is detached from its previous configuration, pointed
 * at superConfiguration, stripped of its hot methods and added to the attached list. The list is
 * then sorted, and the moved agents are handed to loadedCallback. On failure the callback receives
 * an empty list.
 */
package com.gardedor.ws.model

import com.gardedor.ws.service.info
import javafx.collections.FXCollections
import java.util.ArrayList

internal class SuperConfigurationAttachAgentsClosure(val superConfiguration: SuperConfiguration,
                           private val agents: List<WSAgent>,
                           private val loadedCallback: (List<WSAgent>) -> Unit) : (Boolean, List<Long>) -> Unit {

    override fun invoke(result: Boolean, data: List<Long>) {
        if (result) {
            val r =  ArrayList<WSAgent>()
            agents.stream()
                    .filter { agent -> data.contains(agent.id) }
                    .forEach { agent ->
                        r.add(agent)
                        val previousConfiguration = agent.configuration
                        // The agent is removed from its old configuration first, so it is never
                        // listed under two configurations at once.
                        previousConfiguration?.attachedAgents?.remove(agent)
                        agent.configuration = superConfiguration
                        agent.clearHotMethods()
                        superConfiguration.attachedAgents.add(agent)
                        info("Profile attached to agent " + agent.identifier)
                    }
            FXCollections.sort(superConfiguration.attachedAgents)
            loadedCallback.invoke(r)
        }
        else {
            loadedCallback.invoke(ArrayList<WSAgent>())
        }
    }
}
