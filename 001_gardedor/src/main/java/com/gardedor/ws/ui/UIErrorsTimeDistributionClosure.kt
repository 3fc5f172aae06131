/*
 * When invocation data arrives, builds an occurrences bar chart for one agent and exception over
 * the errors view's time range, and installs it in the given graph on the JavaFX thread.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.fdbc.database.AbstractInvocation
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.server.Invocation
import com.gardedor.ws.ui.common.GardedorBarChart
import javafx.application.Platform

internal class UIErrorsTimeDistributionClosure(
        private val errors: UIErrors,
        private val graph: UIErrors.OccurrencesGraph,
        private val agentName: String,
        private val idsMap: Map<String, Int>,
        private val exception: String) : (ResponseResult, List<AbstractInvocation>) -> Unit {
    override fun invoke(responseResult: ResponseResult, response: List<AbstractInvocation>) = Platform.runLater {
        // Each invocation becomes a chart point with its agent id, timestamp and value. The first
        // handler clears the range label. The second shows the selected start and end times and
        // requests affected calls between them.
        val g = GardedorBarChart(errors.timeRange.from, errors.timeRange.to, response.map { Invocation(ApplicationInstance.Id(it.agentId), it.timestamp, it.value) }, { graph.tdiff.text = "" }, { _, _, t1, t2 -> graph.tdiff.text = "${t1.toTimeDateString()} - ${t2.toTimeDateString()}"; errors.affectedCalls(agentName, idsMap, t1, t2) })
        errors.graphs.add(exception + "-" + agentName)
        graph.setGraph(g)
    }
}
