/*
 * Takes a response result and the executions keyed by application instance. It ignores the result
 * and builds a MethodGraphView from the map, the group's global time range and the view's method
 * and class names.
 */
package com.gardedor.ws.ui.groups

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.MethodExecution
import com.gardedor.ws.server.ExecutionGroup
import com.gardedor.ws.ui.common.WSWindow
import com.gardedor.ws.ui.metrics.MethodGraphView

import javafx.application.Platform

// Shows the method graph of the fetched executions in the given window, on the FX thread.
internal class UiExecutionGroupsInitializeClosure7x1x1x1x1x1x1(private val xg: ExecutionGroup, private val groups: UiExecutionGroups, private val window: WSWindow) : (ResponseResult, Map<ApplicationInstance.Id, List<MethodExecution>>) -> Unit {

    /**
     * The graph view is built and set inside runLater, because JavaFX only allows scene changes on
     * the application thread.
     */
    override fun invoke(responseResult: ResponseResult, map: Map<ApplicationInstance.Id, List<MethodExecution>>) {
        Platform.runLater {
            val ui = MethodGraphView(xg.globalTimeRange, groups.method.humanReadable(), groups.clazz.name, map)
            window.setContent(ui.root)
        }
    }
}
