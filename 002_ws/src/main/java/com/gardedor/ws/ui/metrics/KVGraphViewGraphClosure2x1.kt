/*
 * Hides the two hover labels on the KV graph view: the current time and the current value.
 */
package com.gardedor.ws.ui.metrics

internal class KVGraphViewGraphClosure2x1(private val graphView: KVGraphView) : () -> Unit {
    override fun invoke() {
        graphView.uiCurrentTime.isVisible = false
        graphView.uiCurrentValue.isVisible = false
    }
}
