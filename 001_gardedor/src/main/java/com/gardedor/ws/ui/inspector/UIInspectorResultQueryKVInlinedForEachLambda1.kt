/*
 * Opens one metric's graph in the inspector: it records the metric name as the current view, swaps
 * in the graph's root, then fills the graph from the record map it was given.
 */
package com.gardedor.ws.ui.inspector

import com.gardedor.api.AgentId
import com.gardedor.ws.ui.kv.UIMetricGraph
import javafx.scene.paint.Color

class UIInspectorResultQueryKVInlinedForEachLambda1(
    private val metric: UiKVMetrics.KVMetric, private val graph: UIMetricGraph,
    private val data: MutableMap<Long, UIMetricGraph.MetricRecord>,
    private val inspector: UIInspectorResult, private val colorMap: MutableMap<AgentId, Color>
): () -> Unit {
    override fun invoke() {
        inspector.currentView.set(metric.name)
        inspector.setMainView(graph.root)
        graph.populateData(data)
    }
}
