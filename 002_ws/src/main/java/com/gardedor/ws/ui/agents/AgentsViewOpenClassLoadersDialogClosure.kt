package com.gardedor.ws.ui.agents

import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.service
import com.gardedor.ws.ui.agents.AgentDetailsView.ClassLoaderStatus
import javafx.application.Platform
import javafx.scene.control.TableView

/**
 * Pulls the agent's class loaders with their instrumentation status into the dialog table, sorted by name.
 */
internal class AgentsViewOpenClassLoadersDialogClosure(private val agent: WSAgent, private val body: TableView<ClassLoaderStatus>) : () -> Unit {
    override fun invoke() {
        body.items.clear()
        service.pullAgentClassLoaders(agent.connectionId) { m ->
            val data = m.entries.map { ClassLoaderStatus(it.key, it.value.getName()) }.sortedBy { it.name }
            Platform.runLater { body.items.setAll(data) }
        }
    }
}
