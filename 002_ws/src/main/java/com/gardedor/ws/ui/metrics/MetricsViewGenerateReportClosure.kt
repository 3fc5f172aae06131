/*
 * Receives group-by results and pushes them as a new "Group By" view onto the metrics view. The
 * response result is ignored, and the groups go into a UiExecutionGroups pane along with the
 * captured application, both symbols and the condition key.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.server.ExecutionGroup
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.ui.groups.UiExecutionGroups

import javafx.application.Platform

internal class MetricsViewGenerateReportClosure(
    private val application: Application,
    private val symbol: Symbol,
    private val parent: Symbol,
    private val parameterPredicate: ParameterCondition,
    private val view: MetricsView
) : (ResponseResult, List<ExecutionGroup>) -> Unit {
    override fun invoke(responseResult: ResponseResult, groups: List<ExecutionGroup>) {
        // Defers to the JavaFX application thread, where scene graph changes must be made.
        Platform.runLater {
            val ui = UiExecutionGroups(groups, application, symbol, parent, parameterPredicate.pKey)
            view.pushView(ui, "Group By")
        }
    }
}
