/*
 * Acts as the callback for a KV database pull: it groups returned invocations into per-agent
 * records on the graph, then finishes on the FX thread by populating the chart and ending the busy
 * state.
 */
package com.gardedor.ws.ui.kv

import com.gardedor.ws.fdbc.database.Invocation
import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.model.findAgent
import com.gardedor.ws.ui.noDataView

import javafx.application.Platform

internal class UIMetricGraphRetrieveDataClosure(val graph: UIMetricGraph)
  : (ResponseResult, List<Invocation>) -> Unit {
  override fun invoke(responseResult: ResponseResult, invocations: List<Invocation>) {

    for (it in invocations) {

      // Invocations whose agent is not found are skipped.
      val wsaOpt = findAgent(it.agentId)
      if (wsaOpt == null) {
        continue
      }
      val wsa = wsaOpt

      // An agent's first invocation creates its record and gives it the agent's default colour,
      // unless colorMap already holds one.
      val record: UIMetricGraph.MetricRecord =
          graph.data[it.agentId] ?: run {
            val r = UIMetricGraph.MetricRecord(wsa.agentId)
            graph.data[it.agentId] = r
            graph.colorMap.putIfAbsent(
              wsa.agentId, wsa.defaultColor.get()
            )
            r
          }

      record.data.add(it)
    }

    Platform.runLater {
      graph.populateGraph()
      graph.busy.endBusy(graph.stackPane, graph.graphBox)
      // If no record was created, the chart is replaced by the no-data view.
      if (graph.data.isEmpty()) {
        graph.graphBox.children.clear()
        noDataView(graph.graphBox)
      }
    }
  }
}
