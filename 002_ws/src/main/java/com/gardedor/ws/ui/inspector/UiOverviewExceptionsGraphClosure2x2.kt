/*
 * Updates the exceptions graph's hover overlay for a graph point and its spots. It fills in and
 * positions the time, share and calls-count labels, the exception percent and a box of top
 * exceptions with their notes. These labels stack downward from the point's y through yOffset.
 * They all share one horizontal offset, so they shift left together.
 */
package com.gardedor.ws.ui.inspector

import com.gardedor.ws.Session
import com.gardedor.ws.extensions.getClassNamePart
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.ui.common.GraphPoint
import com.gardedor.ws.ui.common.Spot
import com.gardedor.ws.ui.online.renderNotes
import java.text.NumberFormat

class UiOverviewExceptionsGraphClosure2x2(
    private val overview: UiOverview
) : (GraphPoint, List<Spot>) -> Unit {
    override fun invoke(gPoint: GraphPoint, spots: List<Spot>) {
        val indexSection = overview.indexData.getOrNull(gPoint.dataIndex)

        // Move the labels to the left when the exceptions box would not fit on the axis
        val xoffset =
            16.0 + if (indexSection != null && indexSection.topExceptions.isNotEmpty()) {
                val right = overview.uiExcBox.maxWidth + gPoint.x
                if (right > overview.uiXAxis.width) {
                    -overview.uiExcBox.maxWidth
                } else {
                    0.0
                }
            } else {
                0.0
            }

        overview.uiExcCurrentTime.isVisible = true
        overview.uiExcCurrentTime.text = gPoint.currentTime.toTimeDateString()
        overview.uiExcCurrentTime.translateX = gPoint.x + xoffset

        overview.translateYLabel(
            overview.uiCurrentShare,
            gPoint.y,
            NumberFormat.getPercentInstance().format(gPoint.yValue / 100.0)
        )

        var yOffset = 0.0
        val excSpot = spots.getOrNull(0)
        overview.uiExc.isVisible = excSpot != null

        // Hidden first so that a point without top exceptions, or without an index section, does
        // not leave the previous box on screen.
        overview.uiExcBox.isVisible = false

        if (indexSection != null) {

            overview.uiExcCallsCount.isVisible = true
            overview.uiExcCallsCount.text = "Calls Count: " + NumberFormat.getIntegerInstance().format(indexSection.nCalls)
            overview.uiExcCallsCount.translateX = gPoint.x + xoffset
            overview.uiExcCallsCount.translateY = gPoint.y
            // Each stacked label moves yOffset down by a height plus 2, so the next label sits
            // below it.
            yOffset += overview.uiOnCpu.height + 2

            if (excSpot != null) {
                // Percent format expects a fraction, so v=25 becomes 0.25 and shows as 25%.
                overview.uiExc.text = NumberFormat.getPercentInstance().format(excSpot.v / 100.0)
                overview.uiExc.translateX = gPoint.x + xoffset
                overview.uiExc.translateY = gPoint.y + yOffset
                yOffset += overview.uiExc.height + 2
            }

            val topExceptions = indexSection.topExceptions
            if (topExceptions.isNotEmpty()) {
                overview.uiExcBox.isVisible = true
                overview.uiExcBox.translateX = gPoint.x + xoffset
                overview.uiExcBox.translateY = gPoint.y + yOffset

                val list = topExceptions.map { (p, id) -> p to getClassNamePart(id.name) }

                // Only the first note whose name matches is used, and exceptions with no note are
                // dropped, so notes may be fewer than entries.
                val notes = topExceptions.mapNotNull { (_, id) ->
                    val note = Session.exceptionsNotes.firstOrNull { it.first == id.name }
                    note?.second
                }

                overview.renderEntry(overview.uiExcBox, excColor, "Top Exceptions", list)

                renderNotes(overview.uiExcBox, notes, "#FA6400")
            }
        }
    }
}
