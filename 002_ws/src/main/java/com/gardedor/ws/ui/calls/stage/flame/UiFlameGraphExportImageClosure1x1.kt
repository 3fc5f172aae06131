/*
 * Reports the result of a flame graph image export to the user. The error flag picks between an
 * error dialog and an info dialog, each with fixed text, shown on the graph's root pane.
 */
package com.gardedor.ws.ui.calls.stage.flame

import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.common.showInfo

internal class UiFlameGraphExportImageClosure1x1(
  private val graph: UiFlameGraph
) : (Boolean, String) -> Unit
{
  override fun invoke(error: Boolean, message: String) {
    if (error) {
      showError(graph.rootStackPane, "Image export", "Image export failed.")
    } else {
      showInfo(graph.rootStackPane, "Image export", "Image saved successfully.")
    }
  }
}
