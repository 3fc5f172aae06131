/*
 * Builds a KV metric for the view's key, copies the current absolute setting into it and adds it
 * to inspectorKVMetrics.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.ui.inspector.UiKVMetrics
import com.gardedor.ws.ui.inspector.inspectorKVMetrics

internal class KVGraphViewOptionsPopupClosure2x1x4(private val graphView: KVGraphView) : () -> Unit {
    override fun invoke() {
        val kvm = UiKVMetrics.KVMetric(graphView.key).apply {
            isAbsolute.set(graphView.absoluteProperty.get())
        }
        inspectorKVMetrics.add(kvm)
    }
}
