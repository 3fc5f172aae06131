/*
 * Search field listener. A null or empty value clears every rectangle's color mark, and any other
 * text is handed to searchPatternAndMark.
 */
package com.gardedor.ws.ui.calls.stage.flame

internal class UiFlameGraphSearchFieldClosure2x1(
  private val graph: UiFlameGraph
) : (String?) -> Unit
{
  override fun invoke(value: String?) {
    if (value == null || value.isEmpty()) {
      graph.rects.forEach { it.setColor(null) }
    } else {
      graph.searchPatternAndMark(value)
    }
  }
}
