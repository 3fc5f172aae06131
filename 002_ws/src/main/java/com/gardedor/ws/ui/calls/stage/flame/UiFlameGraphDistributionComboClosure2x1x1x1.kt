/*
 * Combo selection handler that shows the chosen distribution's label on the graph view, then
 * switches the graph to that distribution.
 */
package com.gardedor.ws.ui.calls.stage.flame

internal class UiFlameGraphDistributionComboClosure2x1x1x1(
  private val graph: UiFlameGraph,
  private val distribution: UiFlameGraph.Distribution
) : () -> Unit
{
  override fun invoke() {
    graph.uiView.text = distribution.display
    graph.switchDistribution(distribution)
  }
}
