/*
 * Debounces typing: every text change restarts the shared PauseTransition, and the MBeans list is
 * filtered only when the pause runs out.
 */
package com.gardedor.ws.ui.configurations

import javafx.animation.PauseTransition
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.event.EventHandler

/**
 * This is similar to [UIActiveConfigurationInitializeClosure7].
 * This one filters the items of the MBeans list.
 */
internal class UIActiveConfigurationInitializeClosure9(private val activeConfiguration: UIActiveConfiguration, private val pause: PauseTransition) : ChangeListener<String> {
    override fun changed(observable: ObservableValue<out String>?, oldValue: String?, newValue: String?) {
        // onFinished is replaced on each change, so only the newest text is applied; a null value
        // becomes an empty pattern.
        pause.onFinished = EventHandler {
            activeConfiguration.filterEntries(newValue ?: "", activeConfiguration.listMBeans, activeConfiguration.configuration.active?.mBeans) { mBean, pattern ->
                mBean.canonicalName.toLowerCase().contains(pattern)
            }
        }

        // Because the pause restarts each time, three quick keystrokes give one filtering pass.
        pause.playFromStart()
    }
}
