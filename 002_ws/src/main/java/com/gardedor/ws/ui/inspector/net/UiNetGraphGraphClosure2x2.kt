/*
 * Hover callback for UiNetGraph: it puts the time label beside the point, and when dataIndex finds
 * a dataList entry, it also shows the total and the inbound and outbound values stacked below.
 */
package com.gardedor.ws.ui.inspector.net

import com.gardedor.ws.extensions.toSize
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.ui.common.GraphPoint
import com.gardedor.ws.ui.common.Spot

// Shows the time, total and inbound/outbound labels next to the hovered graph point.
internal class UiNetGraphGraphClosure2x2(private val graph: UiNetGraph) : (GraphPoint, List<Spot>) -> Unit {

  override fun invoke(gPoint: GraphPoint, spots: List<Spot>) {
    // This is null for a missing list or an out-of-range index, which skips the total and traffic
    // labels while the time still shows.
    val indexSection = graph.dataList?.getOrNull(gPoint.dataIndex)
    val xOffset = 16
    var yOffset = 0.0

    graph.apply {
      uiCurrentTotal.isVisible = true
      uiCurrentTime.isVisible = true
      uiCurrentTime.text = gPoint.currentTime.toTimeDateString()
      uiCurrentTime.translateX = gPoint.x + xOffset

      indexSection?.let {
        translateYLabel(uiCurrentTotal, gPoint.y, gPoint.yValue.toSize() + "B")
        uiInbound.apply {
          isVisible = true
          text = "Inbound: ${it.inbound.toSize()}B"
          translateX = gPoint.x + xOffset
          translateY = gPoint.y + yOffset
          // Moves the outbound label below inbound: with point y 100 and inbound height 18,
          // outbound lands at 120.
          yOffset += this.height + 2
        }
        uiOutbound.apply {
          isVisible = true
          text = "Outbound: ${it.outbound.toSize()}B"
          translateX = gPoint.x + xOffset
          translateY = gPoint.y + yOffset
          yOffset += 2
        }
      }
    }
  }
}
