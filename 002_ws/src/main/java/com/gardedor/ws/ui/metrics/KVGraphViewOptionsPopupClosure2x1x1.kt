/*
 * Shows the view's instances box and moves it to the front of its parent's children.
 */
package com.gardedor.ws.ui.metrics

internal class KVGraphViewOptionsPopupClosure2x1x1(private val graphView: KVGraphView) : () -> Unit {
    override fun invoke() {
        graphView.uiInstancesBox.isVisible = true
        graphView.uiInstancesBox.toFront()
    }
}
