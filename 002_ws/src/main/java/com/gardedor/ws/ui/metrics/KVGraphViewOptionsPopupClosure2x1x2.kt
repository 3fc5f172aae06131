/*
 * Flips the view's absolute flag between true and false on each call.
 */
package com.gardedor.ws.ui.metrics

internal class KVGraphViewOptionsPopupClosure2x1x2(private val graphView: KVGraphView) : () -> Unit {
    override fun invoke() {
        graphView.absoluteProperty.set(!graphView.absoluteProperty.get())
    }
}
