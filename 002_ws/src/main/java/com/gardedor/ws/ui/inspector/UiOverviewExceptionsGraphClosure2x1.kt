/*
 * Hides the exception graph's hover labels, its time, share and calls count, and its box through a
 * no-argument callback bound to one overview.
 */
package com.gardedor.ws.ui.inspector

internal class UiOverviewExceptionsGraphClosure2x1(
    private val overview: UiOverview
) : () -> Unit {

    override fun invoke() {
        overview.uiExc.isVisible = false
        overview.uiExcCurrentTime.isVisible = false
        overview.uiCurrentShare.isVisible = false
        overview.uiExcCallsCount.isVisible = false
        overview.uiExcBox.isVisible = false
    }
}
