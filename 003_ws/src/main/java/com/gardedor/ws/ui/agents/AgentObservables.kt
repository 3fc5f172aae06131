package com.gardedor.ws.ui.agents

import com.gardedor.ws.model.WSAgent

import javafx.beans.Observable
import javafx.util.Callback

/**
 * Extractor making the agent list react to changes of an agent's active configuration and reported database.
 */
internal object AgentObservables: Callback<WSAgent, Array<Observable>> {
    /**
     * Either property changing makes the list report an update for that agent, so its cell
     * redraws.
     */
    override fun call(param: WSAgent): Array<Observable> = arrayOf(param.activeConfigurationProp, param.reportedDatabase)
}
