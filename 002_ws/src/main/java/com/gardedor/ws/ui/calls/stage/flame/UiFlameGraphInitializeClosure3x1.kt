/*
 * List cell that draws each TopElement as a UiTopCell graphic, whose Parameters action opens the
 * graph's parameter view for that element.
 */
package com.gardedor.ws.ui.calls.stage.flame

import com.gardedor.ws.ui.common.TopElement

import javafx.scene.control.ListCell

class UiFlameGraphInitializeClosure3x1(
  private val graph: UiFlameGraph
) : ListCell<TopElement>()
{
  @Suppress("ProtectedMemberInFinalClass")
  override fun updateItem(item: TopElement?, empty: Boolean) {
    super.updateItem(item, empty)
    // Reset before filling, so recycled or empty cells show no stale row.
    graphic = null
    text = null
    if (null != item) graphic = UiTopCell(item, { graph.showParameters(item) }).root
  }
}
