package com.gardedor.ws.ui.agents

import javafx.application.Platform
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/**
 * Moves a chart one position earlier in the layout.
 * @property chartsContainer VBox With chart containers
 * @property stackPane chart StackPane
 * @constructor creates a Move chart earlier lambda
 */
internal class UIAgentDetailsChartOptionsMenuInlinedApplyLambda1(private val chartsContainer: VBox,
                                                                 private val stackPane: StackPane) : () -> Unit {
    override fun invoke() {
        // indexOf gives −1 when the pane is absent, so the check below also skips that case.
        val i = chartsContainer.children.indexOf(stackPane)
        // The first pane cannot move earlier; the index is read before the deferred move runs.
        if (i > 0) Platform.runLater {
            chartsContainer.children.remove(stackPane)
            // Removing at i leaves index i − 1 unchanged, so inserting there puts the pane in
            // front; [A, B, C] with B becomes [B, A, C].
            chartsContainer.children.add(i - 1, stackPane)
        }
    }
}
