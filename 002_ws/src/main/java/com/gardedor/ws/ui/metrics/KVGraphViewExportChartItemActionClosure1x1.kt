/*
 * Reports the result of a chart image export on the KV graph view's stack pane.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.common.showInfo

internal class KVGraphViewExportChartItemActionClosure1x1(private val graphView: KVGraphView) : (Boolean, String) -> Unit {
    override fun invoke(error: Boolean, msg: String) {
        // The error flag alone picks the branch, and msg appears only in the failure text.
        if (error) showError(graphView.stackPane, title = "Export Image", description = "Image export failed: $msg.")
        else showInfo(graphView.stackPane, title = "Export Image", description = "Image saved successfully.")
    }
}
