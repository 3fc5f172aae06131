/*
 * Reports the result of a chart image export on the method graph view's root pane.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.common.showInfo

internal class MethodGraphViewExportChartItemActionClosure1x1(private val graphView: MethodGraphView) : (Boolean, String) -> Unit {
    override fun invoke(error: Boolean, msg: String) {
        // On failure, msg is shown through showError; otherwise showInfo reports success.
        if (error) showError(graphView.rootPane, title = "Export Image", description = "Image export failed: $msg.")
        else showInfo(graphView.rootPane, title = "Export Image", description = "Image saved successfully.")
    }
}
