package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Call
import com.gardedor.ws.service
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.metrics.MethodGraphView
import javafx.application.Platform

// Pulls the executions of the invocation's method whose parameter matches, and pushes their graph.
internal class UiInvocationDetailsGraphExecutionNewGraphUiClosure(
        private val call: Call,
        private val params: ParameterCondition,
        private val details: UiInvocationDetails) : (Application, TimeRange, ParameterCondition?) -> Unit {
    override fun invoke(application: Application, timeRange: TimeRange, paramPredicate: ParameterCondition?) {
        service.pullMethodExecutions(application, timeRange, call.cid, call.mid, params) { _, result ->
            Platform.runLater {
                val ui = MethodGraphView(timeRange, call.methodHumanReadable, call.className, result)
                details.rootView.pushView(ui, "Executions Graph")
            }
        }
    }
}
