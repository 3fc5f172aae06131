package com.gardedor.ws.ui

import com.gardedor.ws.fdbc.database.AbstractInvocation
import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.ui.common.GardedorBarChart
import javafx.application.Platform

internal class UIErrorsTimeDistributionClosure(
        private val errors: UIErrors,
        private val graph: UIErrors.OccurrencesGraph,
        private val agentName: String,
        private val idsMap: Map<*, *>,
        private val exception: String) : (ResponseResult, List<AbstractInvocation>) -> Unit {
    override fun invoke(responseResult: ResponseResult, response: List<AbstractInvocation>) = Platform.runLater {
        val g = GardedorBarChart(graph.pane, errors.timeRange.from, errors.timeRange.to, response, errors.stackPane, { graph.tdiff.text = it }, { t1, t2 -> errors.affectedCalls(agentName, idsMap, t1, t2) })
        errors.graphs.add(exception + "-" + agentName)
        graph.setGraph(g)
    }
}
