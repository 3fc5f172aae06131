package com.gardedor.ws.ui.agents

import javafx.application.Platform

/**
 * Refreshes the system properties of the agent shown in the details view.
 * @property details UIAgentDetails whose system properties area is filled
 */
internal class InitializeHandler(val details: UIAgentDetails): () -> Unit {
    override fun invoke() {
        Platform.runLater(UIAgentDetailsInitializeClosure6x1(this))
    }
}
