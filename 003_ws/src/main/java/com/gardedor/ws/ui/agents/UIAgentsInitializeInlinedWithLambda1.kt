package com.gardedor.ws.ui.agents

import com.gardedor.ws.model.WSAgent

import javafx.collections.transformation.FilteredList
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

/**
 * Cell factory of the agents list: every cell shows the agent as [UIAgents.agentCell] renders it.
 */
class UIAgentsInitializeInlinedWithLambda1 internal constructor(internal val owner: UIAgents,
                                                                private val filteredList: FilteredList<WSAgent>): Callback<ListView<WSAgent>, ListCell<WSAgent>> {
    override fun call(param: ListView<WSAgent>): ListCell<WSAgent> = UIAgentsInitializeInlinedWithLambda1x1(this)
}
