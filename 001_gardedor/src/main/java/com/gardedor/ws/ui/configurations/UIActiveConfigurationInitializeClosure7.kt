package com.gardedor.ws.ui.configurations

import com.gardedor.ws.model.WSAgent
import javafx.animation.PauseTransition
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.collections.transformation.FilteredList
import javafx.event.EventHandler

/**
 * This listener filters the agents list by the typed name.
 * @param pause delays the filtering until the user stops typing into the text field
 * @param filteredList is the list of agents whose predicate is updated
 */
internal class UIActiveConfigurationInitializeClosure7(activeConfiguration: UIActiveConfiguration, private val pause: PauseTransition, private val filteredList: FilteredList<WSAgent>) : ChangeListener<String> {

    override fun changed(observable: ObservableValue<out String>?, oldValue: String?, newValue: String?) {
        // Each keystroke replaces onFinished and restarts the pause, so only the last typed text
        // is applied.
        pause.onFinished = EventHandler {
            // Case-insensitive substring match; empty text accepts every agent, and null text
            // throws.
            filteredList.setPredicate { agent -> agent.name.toLowerCase().contains(newValue!!.toLowerCase()) }
        }

        pause.playFromStart()
    }
}
