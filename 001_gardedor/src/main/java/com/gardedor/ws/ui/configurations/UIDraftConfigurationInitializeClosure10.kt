package com.gardedor.ws.ui.configurations

import javafx.animation.PauseTransition
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.event.EventHandler

/**
 * Debounces changes to the filter text. Each change replaces the pause's finish handler and
 * restarts the pause, so only the latest text runs filterEntries over the MBeans.
 */
class UIDraftConfigurationInitializeClosure10(
    private val configuration: UIDraftConfiguration,
    private val pause: PauseTransition
) : ChangeListener<String> {
    override fun changed(observable: ObservableValue<out String>?, oldValue: String?, newValue: String?) {
        // The handler captures this change's text. A null value is filtered as an empty string,
        // using ObjectNameMatcher.
        pause.onFinished = EventHandler {
            configuration.filterEntries(
                newValue ?: "",
                configuration.jmxController.listView(),
                configuration.configuration.draft.mBeans,
                ObjectNameMatcher
            )
        }
        // Restarting the pause cancels the wait for any earlier text, so only one filter pass runs
        // after typing stops.
        pause.playFromStart()
    }

}
