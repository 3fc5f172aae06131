/*
 * Provides each row's value for a Double column: the call's duration as a share of the root call's
 * duration, wrapped in a read-only observable.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.CallWrapper

import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.beans.value.ObservableValue
import javafx.scene.control.TreeTableColumn
import javafx.util.Callback

internal class UIRootCallInitializeClosure7(private val rootCall: UIRootCall) : Callback<TreeTableColumn.CellDataFeatures<CallWrapper, Double>, ObservableValue<Double>> {
    /**
     * Multiplying by 100 and then dividing by 100 leaves the plain ratio, so 50 of 200 gives 0.25.
     * A zero root duration gives 0.0, and a tree item without a call gives null.
     */
    override fun call(it: TreeTableColumn.CellDataFeatures<CallWrapper, Double>): ObservableValue<Double>? {
        // share of the root call's duration, as a fraction between 0 and 1
        return it.value.value?.let { inv ->
            ReadOnlyObjectWrapper(
                (if(rootCall.superInvocationWrapper.durationProperty().get()==0L)  0.0 else  inv.duration*100.0 /rootCall.superInvocationWrapper.durationProperty().get()) / 100.0
            )
        }
    }
}
