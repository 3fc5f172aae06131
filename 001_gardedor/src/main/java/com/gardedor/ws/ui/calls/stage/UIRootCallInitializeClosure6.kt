/*
 * Supplies cells that show a call's CPU time as a percentage of its duration, rendered by
 * UIRootCallInitializeClosure4.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.CallWrapper

import javafx.scene.control.TreeTableCell
import javafx.scene.control.TreeTableColumn
import javafx.util.Callback

internal object UIRootCallInitializeClosure6 : Callback<TreeTableColumn<CallWrapper, Double>, TreeTableCell<CallWrapper, Double>> {
    override fun call(it: TreeTableColumn<CallWrapper, Double>?): TreeTableCell<CallWrapper, Double> {
        // For example, cpu 30 over duration 120 gives 25.0, and a zero duration yields 0.0 instead
        // of a division by zero.
        return UIRootCallInitializeClosure4(supplyValue = { cw ->
            if (cw.duration == 0L) 0.0 else cw.cpu * 100.0 / cw.duration
        }
        )
    }
}
