/*
 * Derives the value shown for a root call's CPU share as cpu divided by duration. For example, cpu
 * 50 over duration 200 gives 25.0 percent, which becomes 0.25 after dividing by 100.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.RootCallWrapper
import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.beans.value.ObservableValue
import javafx.scene.control.TableColumn
import javafx.util.Callback

internal object UIRootCallsInitializeTableViewClosure2 : Callback<TableColumn.CellDataFeatures<RootCallWrapper, Double>, ObservableValue<Double>> {

    /**
     * Rows with no item yield null.
     */
    override fun call(it: TableColumn.CellDataFeatures<RootCallWrapper, Double>) = it.value?.let { inv ->
        val cpu = inv.cpuProperty().get()
        val dur = inv.durationProperty().get()
        // A zero duration yields 0.0 instead of a NaN or infinite ratio.
        val value = if (dur == 0L) {
            0.0
        } else {
            (cpu * 100.0) / (dur.toDouble())
        }
        ReadOnlyObjectWrapper(value / 100.0)
    }
}
