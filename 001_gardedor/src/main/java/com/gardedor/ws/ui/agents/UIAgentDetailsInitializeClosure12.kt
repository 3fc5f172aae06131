package com.gardedor.ws.ui.agents

import javafx.scene.chart.NumberAxis

/**
 * Toggles auto ranging of the CPU chart's Y axis.
 *
 * @property details UIAgentDetails instance
 * @property yAxisCPU NumberAxis that displays cpu statistics
 * @constructor creates an auto range toggle
 */
internal class UIAgentDetailsInitializeClosure12(private val details: UIAgentDetails,
                                                 private val yAxisCPU: NumberAxis) : () -> Unit {
    /**
     * Passes the opposite of the axis's current auto-ranging state, so each call flips it.
     */
    override fun invoke() = details.cpuAutoRange(!yAxisCPU.isAutoRanging)
}
