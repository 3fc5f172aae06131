/*
 * Handles a click on a flame node by redrawing the graph with that node as its base and reapplying
 * any active search.
 */
package com.gardedor.ws.ui.common.flame

import com.gardedor.ws.fdbc.database.FlameNode
import javafx.application.Platform

internal class UIFlameGraphOnNodeClickClosure internal constructor(
    private val graph: UIFlameGraph,
    private val node: FlameNode,
    private val y: Double
) : Runnable {

    override fun run() {
        graph.selectedNode = node
        // Re-rendering can clear the search marks, so the search is run again only when the entry
        // holds text.
        graph.renderFlameGraph(graph.pane, baseNode = node)
        if (graph.searchEntry.text != null && graph.searchEntry.text.length > 0) {
            graph.searchPatternAndMark(graph.searchEntry.text)
        }
        // scroll once the graph has been laid out again
        Platform.runLater {
            // This sets a vertical scroll fraction: y=300 on a 1200-high pane gives 0.25.
            graph.scrollPane.vvalue = y / graph.pane.heightProperty().get()
        }
    }
}
