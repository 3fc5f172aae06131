/*
 * A cell value factory that gives each call's duration as a fraction of the root call's duration,
 * which it reads from UIRootCall.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.CallWrapper
import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.beans.value.ObservableValue
import javafx.scene.control.TreeTableColumn
import javafx.util.Callback

internal class UIRootCallInitializeClosure7(private val rootCall: UIRootCall) : Callback<TreeTableColumn.CellDataFeatures<CallWrapper, Double>?, ObservableValue<Double>?>
{
    override fun call(it: TreeTableColumn.CellDataFeatures<CallWrapper, Double>?): ReadOnlyObjectWrapper<Double>?
    {
        // Share of the call's duration in the root call's duration
        val durp = it!!.value.value?.let {
            (if (rootCall.superInvocationWrapper.durationProperty().get() == 0L) 0.0 else (it.duration * 100.0) / rootCall.superInvocationWrapper.durationProperty().get()) / 100.0
        }

        // A tree item with no value gives a null observable instead of a wrapped number.
        return if (durp == null) null else ReadOnlyObjectWrapper<Double>(durp)
    }
}
