/*
 * Hides the CPU graph's hover widgets (on-CPU, off-CPU, time, duration, calls count and the
 * off-CPU box) as a no-argument callback bound to one overview.
 */
package com.gardedor.ws.ui.inspector

internal class UiOverviewCpuGraphClosure2x1(
    private val overview: UiOverview
) : () -> Unit {

    override fun invoke() {
        overview.uiOnCpu.isVisible = false
        overview.uiOffCpu.isVisible = false
        overview.uiCurrentTime.isVisible = false
        overview.uiCurrentDuration.isVisible = false
        overview.uiCpuCallsCount.isVisible = false
        overview.uiCpuBox.isVisible = false
    }
}
