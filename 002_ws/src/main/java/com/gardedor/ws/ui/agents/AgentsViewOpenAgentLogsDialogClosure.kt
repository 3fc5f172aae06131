package com.gardedor.ws.ui.agents

import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.service
import javafx.application.Platform
import javafx.scene.control.TextArea

/**
 * Pulls the agent's recent log into the dialog body.
 */
internal class AgentsViewOpenAgentLogsDialogClosure(private val body: TextArea, private val agent: WSAgent) : () -> Unit {
    override fun invoke() {
        body.text = null
        service.pullRecentLog(agent.connectionId) { s ->
            Platform.runLater { body.text = s }
        }
    }
}
