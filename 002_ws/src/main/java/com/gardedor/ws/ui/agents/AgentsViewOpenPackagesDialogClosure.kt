package com.gardedor.ws.ui.agents

import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.service
import javafx.application.Platform
import javafx.scene.control.ListView

/**
 * Pulls the agent's application packages (';' separated) into the dialog list, sorted.
 */
internal class AgentsViewOpenPackagesDialogClosure(private val agent: WSAgent, private val body: ListView<String>) : () -> Unit {
    override fun invoke() {
        body.items.clear()
        service.pullAgentPackages(agent.connectionId) { s ->
            val packages = s.split(";").filter { it.isNotEmpty() }.sorted()
            Platform.runLater { body.items.setAll(packages) }
        }
    }
}
