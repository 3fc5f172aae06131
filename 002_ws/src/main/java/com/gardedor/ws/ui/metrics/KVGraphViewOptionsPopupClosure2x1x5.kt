/*
 * Delegates straight to the view's exportChartItemAction with no arguments.
 */
package com.gardedor.ws.ui.metrics

internal class KVGraphViewOptionsPopupClosure2x1x5(private val graphView: KVGraphView) : () -> Unit {
    override fun invoke() {
        graphView.exportChartItemAction()
    }
}
