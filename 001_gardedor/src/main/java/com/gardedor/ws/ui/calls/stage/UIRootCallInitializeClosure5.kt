/*
 * Supplies a Double column value for the call tree: a call's cpu as a fraction of its duration.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.CallWrapper
import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.beans.value.ObservableValue
import javafx.scene.control.TreeTableColumn
import javafx.util.Callback

object UIRootCallInitializeClosure5 :
    Callback<TreeTableColumn.CellDataFeatures<CallWrapper, Double>, ObservableValue<Double>> {
    override fun call(cellData: TreeTableColumn.CellDataFeatures<CallWrapper, Double>): ObservableValue<Double>? {
        // Rows without a CallWrapper get null, so no value is shown.
        return when (val inv = cellData.value.value) {
            null -> null
            else ->
                ReadOnlyObjectWrapper(
                    run {
                        // Zero duration gives 0.0 instead of dividing by zero; for example, cpu
                        // 250 with duration 1000 gives 25.0 percent, then 0.25 after dividing by
                        // 100.
                        val value = when (inv.duration) {
                            0L -> 0.0
                            else -> (inv.cpu * 100.0) / inv.duration
                        }
                        value / 100.0
                    }
                )
        }
    }
}
