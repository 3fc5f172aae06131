/*
 * Moves a chart pane one slot earlier in its container.
 */
package com.gardedor.ws.ui.agents

import javafx.application.Platform
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

internal class AgentDetailsViewChartOptionsMenuMenuControllerClosure1x1(private val chartsContainer: VBox, private val stackPane: StackPane) : () -> Unit {
    override fun invoke() {
        val index = chartsContainer.children.indexOf(stackPane)
        // Skips the first pane (index 0) and a pane not in the container (indexOf gives -1).
        if (index > 0) {
            Platform.runLater {
                chartsContainer.children.remove(stackPane)
                // For example, a pane at index 2 goes to 1.
                chartsContainer.children.add(index - 1, stackPane)
            }
        }
    }
}
