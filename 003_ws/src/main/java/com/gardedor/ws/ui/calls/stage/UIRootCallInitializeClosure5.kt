/*
 * A cell value factory that gives a call's CPU time as a fraction of its duration. For example,
 * cpu 30 and duration 120 give (30*100/120)/100 = 0.25.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.CallWrapper
import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.beans.value.ObservableValue
import javafx.scene.control.TreeTableColumn
import javafx.util.Callback

object UIRootCallInitializeClosure5 : Callback<TreeTableColumn.CellDataFeatures<CallWrapper, Double>?, ObservableValue<Double>?>
{
    override fun call(it: TreeTableColumn.CellDataFeatures<CallWrapper, Double>?): ReadOnlyObjectWrapper<Double>?
    {
        val cpu = it!!.value.value?.let {
            (if (it.duration == 0L) 0.0 else (it.cpu * 100.0) / it.duration) / 100.0
        }

        // A tree item with no value yields a null observable, so the cell shows nothing.
        return if (cpu == null) null else ReadOnlyObjectWrapper<Double>(cpu)
    }
}
