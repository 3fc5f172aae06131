/*
 * Places the current-time and current-value labels on a KV graph view at a given graph point.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.ui.common.GraphPoint
import com.gardedor.ws.ui.common.Spot
import java.text.NumberFormat

internal class KVGraphViewGraphClosure2x2(private val graphView: KVGraphView) : (GraphPoint, List<Spot>) -> Unit {
    override fun invoke(gPoint: GraphPoint, list: List<Spot>) {
        // Position and show the current time and value labels.
        val xoffset = 16.0 + if ((gPoint.x + graphView.uiCurrentTime.width) > graphView.uiXAxis.width) -graphView.uiCurrentTime.width else 0.0
        graphView.uiCurrentTime.isVisible = true
        graphView.uiCurrentTime.text = gPoint.currentTime.toTimeDateString()
        graphView.uiCurrentTime.translateX = gPoint.x + xoffset
        graphView.uiCurrentValue.isVisible = true
        // The integer instance rounds yValue to a whole number with locale grouping before the
        // view's translateYLabel places it.
        graphView.translateYLabel(graphView.uiCurrentValue, gPoint.y, NumberFormat.getIntegerInstance().format(gPoint.yValue))
    }
}
