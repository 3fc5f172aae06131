/*
 * Delays filtering of the root calls list until typing pauses: each text change re-arms the pause,
 * and its finish handler installs a new predicate on the filtered list. A call matches when the
 * text occurs, ignoring case, in its class, method, thread or agent name, or in any parameter key
 * or value. Null or empty text matches every row.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.RootCallWrapper
import javafx.animation.PauseTransition
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.collections.transformation.FilteredList
import java.util.function.Predicate

internal class UIRootCallsInitializeClosure(private val calls: UIRootCalls,
                                            private val pause: PauseTransition,
                                            private val filteredList: FilteredList<RootCallWrapper>) : ChangeListener<String> {

    override fun changed(observable: ObservableValue<out String>?, oldValue: String?, newValue: String?) {
        calls.run {
            // Filter is applied only after the pause elapses, so typing does not refilter on every key
            pause.setOnFinished {
                filteredList.predicate = Predicate {
                    if (newValue == null || newValue.isEmpty()) true
                    else {
                        val classMatch = it.className.contains(newValue, true)
                        val methodMatch = it.methodName.contains(newValue, true)
                        val threadMatch = it.thread.contains(newValue, true)
                        val agent = it.agentName.contains(newValue, true)

                        // Parameter entries are scanned only when none of the four name fields
                        // match.
                        if (!classMatch && !methodMatch && !threadMatch && !agent) {
                            it.parameters.entries.any { param ->
                                param.key.contains(newValue, true) || param.value.contains(newValue, true)
                            }
                        } else true
                    }
                }
            }

            // Restarting from zero means only the last change within the pause window installs its
            // predicate.
            pause.playFromStart()
        }
    }
}
