/*
 * Groups one metric's invocations into records keyed by agent id and adds a legend entry for each
 * newly seen agent. It then redraws the chart on the JavaFX thread. Because data and colorMap are
 * changed in place, records build up across repeated calls that share the same maps.
 */
package com.gardedor.ws.ui.inspector

import com.gardedor.api.AgentId
import com.gardedor.ws.fdbc.database.Invocation
import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.model.findAgent
import com.gardedor.ws.ui.kv.UIMetricGraph
import com.gardedor.ws.ui.kv.redrawKV
import com.gardedor.ws.ui.kv.updateColors
import javafx.application.Platform
import javafx.scene.chart.AreaChart
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

class UIInspectorResultQueryKVInlinedForEachLambda2(
    private val data: MutableMap<Long, UIMetricGraph.MetricRecord>,
    private val legend: VBox,
    private val preview: Preview,
    private val chart: AreaChart<Number, Number>,
    private val metric: UiKVMetrics.KVMetric,
    private val inspector: UIInspectorResult,
    private val colorMap: MutableMap<AgentId, Color>
) : (ResponseResult, List<Invocation>) -> Unit {
    override fun invoke(responseResult: ResponseResult, invocations: List<Invocation>) {
        for (invocation in invocations) {
            // An invocation whose agent cannot be found is skipped, so it never reaches the chart
            // or the legend.
            findAgent(invocation.agentId)?.let {
                var record = data[invocation.agentId]
                if (record == null) {
                    record = UIMetricGraph.MetricRecord(it.agentId)
                    data[invocation.agentId] = record
                    // putIfAbsent keeps any colour already assigned to this agent, so the default
                    // colour is used only the first time; the legend reads back whichever colour
                    // is stored.
                    colorMap.putIfAbsent(it.agentId, it.defaultColor.get())
                    KVLegendEntry(legend, it.agentId.name, colorMap[it.agentId]!!)
                }
                // this is guaranteed to be not null
                record.data.add(invocation)
            }

        }
        Platform.runLater {
            // When no invocation produced a record in this call or any earlier one, the preview
            // shows no data instead of an empty chart.
            if (data.isEmpty()) {
                return@runLater preview.setNoDataView()
            }
            preview.setView(chart)
            VBox.setVgrow(chart, Priority.ALWAYS)
            redrawKV(chart, data, inspector.trange.from, inspector.trange.to, metric.isAbsolute.get())
            updateColors(chart, colorMap)
        }
    }
}
