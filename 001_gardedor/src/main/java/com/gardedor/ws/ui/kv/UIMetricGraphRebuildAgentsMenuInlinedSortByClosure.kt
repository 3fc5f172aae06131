/*
 * Orders metric records by agent name; any other element type fails the cast.
 */
package com.gardedor.ws.ui.kv

public class UIMetricGraphRebuildAgentsMenuInlinedSortByClosure<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int =
      compareValues((a as UIMetricGraph.MetricRecord).agentId.name,
          (b as UIMetricGraph.MetricRecord).agentId.name)
}
