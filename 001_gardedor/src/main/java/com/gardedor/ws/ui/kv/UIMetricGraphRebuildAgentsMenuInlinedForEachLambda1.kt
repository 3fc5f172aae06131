/*
 * Handles a click on an agent's menu row: it copies the row's check state into the record's
 * displayed flag, then on the FX thread redraws the graph with that agent shown or hidden and
 * recolours it.
 */
package com.gardedor.ws.ui.kv

import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.CheckMenuItem

internal class UIMetricGraphRebuildAgentsMenuInlinedForEachLambda1<T : Event>(
  private val record: UIMetricGraph.MetricRecord,
  private val item: CheckMenuItem,
  private val graph: UIMetricGraph
) : EventHandler<ActionEvent> {
  override fun handle(event: ActionEvent) {
    record.displayed.set(item.isSelected)
    Platform.runLater {
      redrawKV(
        graph.chart,
        graph.data,
        graph.globalTimeFrom,
        graph.globalTimeTo,
        graph.absoluteProperty.get()
      )
      graph.updateColors()
    }
  }
}
