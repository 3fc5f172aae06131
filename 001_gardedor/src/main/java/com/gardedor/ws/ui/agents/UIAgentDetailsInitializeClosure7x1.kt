package com.gardedor.ws.ui.agents

import com.gardedor.common.ClassLoaderInstrumentStatus
import com.gardedor.ws.managerService
import javafx.application.Platform

/**
 * Clears the *cloadersTable* and fills it with the current agent's class loaders, sorted by name.
 *
 * @property details com.gardedor.ws.ui.agents.UIAgentDetails
 */
internal class UIAgentDetailsInitializeClosure7x1(private val details: UIAgentDetails) : Runnable {
    override fun run() {
        // Cleared before the pull so rows from a previously shown agent do not remain.
        details.cloadersTable.items.clear()
        managerService.pullAgentClassLoaders(details.currentAgent.id) { m: Map<String, ClassLoaderInstrumentStatus> ->
            val data = m.entries
                    .map { classloader ->
                        UIAgentDetails.ClassLoaderStatus(classloader.key, classloader.value.getName())
                    }
            // Rows are added on the FX thread in name order, whatever the order of the map.
            Platform.runLater { details.cloadersTable.items.addAll(data.sortedBy { it.name }) }
        }
    }
}
