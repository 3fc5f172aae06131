/*
 * Recomputes the calls statistics from the whole filtered list on every change of the observed
 * number. The old and new values are ignored.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.RootCallWrapper
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.collections.transformation.FilteredList

internal class UIRootCallsInitializeClosure4(private val calls: UIRootCalls,
                                             private val filteredList: FilteredList<RootCallWrapper>) : ChangeListener<Number> {

    override fun changed(observable: ObservableValue<out Number>?, oldValue: Number?, newValue: Number?) {
        calls.updateStats(filteredList)
    }
}
