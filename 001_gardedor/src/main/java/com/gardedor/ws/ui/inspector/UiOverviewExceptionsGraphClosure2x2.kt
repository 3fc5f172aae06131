/*
 * Fills in and positions the exceptions graph's readout labels for one graph point, acting as a
 * function object that receives the point and its spots. It looks up the index section for the
 * point's data index and shows the time and the point's share as a percent. It then stacks the
 * calls count, the first spot's percentage and a top-exceptions box downward from the point's y.
 * The box also gets any notes stored in the session for those exceptions. The stacked labels share
 * one x: 16 from the point, shifted left by the box's max width when the box would pass the axis
 * end.
 */
package com.gardedor.ws.ui.inspector

import com.gardedor.ws.Session
import com.gardedor.ws.extensions.getClassNamePart
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.server.IndexSection
import com.gardedor.ws.ui.common.GraphPoint
import com.gardedor.ws.ui.common.Spot
import com.gardedor.ws.ui.online.renderNotes
import java.text.NumberFormat

internal class UiOverviewExceptionsGraphClosure2x2(private val overview: UiOverview) :
    (GraphPoint, List<Spot>) -> Unit {
    override fun invoke(gPoint: GraphPoint, spots: List<Spot>) {
        // Nullable because the data index may have no matching section.
        val indexSection: IndexSection? =
            overview.indexData.getOrNull(gPoint.dataIndex)
        // Shift the labels to the left when the box would run past the end of the x axis
        val boxAdditionalX = if (indexSection != null && indexSection.topExceptions.isNotEmpty()) {
            val boxEndPos = gPoint.x + overview.uiExcBox.maxWidth
            if (boxEndPos > overview.uiXAxis.width)
                -overview.uiExcBox.maxWidth
            else
                0.0
        } else {
            0.0
        }
        val boxStartAddition = 16.0



        overview.uiExcCurrentTime.isVisible = true
        overview.uiExcCurrentTime.text = gPoint.currentTime.toTimeDateString()
        overview.uiExcCurrentTime.translateX = gPoint.x + boxStartAddition + boxAdditionalX

        // The y value is treated as a percent number: 25.0 becomes 0.25, which the percent format
        // shows as 25%.
        overview.translateYLabel(
            overview.uiCurrentShare, gPoint.y, (NumberFormat.getPercentInstance()
                .format(
                    gPoint.yValue / 100.0
                )).toString()
        )

        var currentBoxOffset = 0.0

        // Only the first spot is used, and its absence hides the exception percentage label.
        val uiSpots = spots.getOrNull(0)

        overview.uiExc.isVisible = uiSpots != null

        // Hidden first so a box from an earlier point disappears unless this section has top
        // exceptions.
        overview.uiExcBox.isVisible = false

        if (indexSection != null) {

            overview.uiExcCallsCount.isVisible = true
            overview.uiExcCallsCount.text =
                "Calls Count: " + NumberFormat.getIntegerInstance().format(indexSection.nCalls)
            overview.uiExcCallsCount.translateX = gPoint.x + boxStartAddition + boxAdditionalX
            overview.uiExcCallsCount.translateY = gPoint.y + currentBoxOffset
            // The step uses the on-CPU label's height to space the next line.
            currentBoxOffset += overview.uiOnCpu.height + 2

            uiSpots?.let {
                // Same scaling as the share label, so a spot value of 12.0 becomes 0.12 and is
                // shown as 12%.
                overview.uiExc.text = NumberFormat.getPercentInstance()
                    .format(uiSpots.v / 100.0)
                overview.uiExc.translateX = gPoint.x + boxStartAddition + boxAdditionalX
                overview.uiExc.translateY = gPoint.y + currentBoxOffset
                currentBoxOffset += overview.uiExc.height + 2
            }

            if (indexSection.topExceptions.isNotEmpty()) {
                overview.uiExcBox.isVisible = true

                overview.uiExcBox.translateX = gPoint.x + boxStartAddition + boxAdditionalX
                overview.uiExcBox.translateY = gPoint.y + currentBoxOffset

                // Notes are matched on the full exception name, taking the first matching session
                // pair per exception. Exceptions without a note are dropped, so there can be fewer
                // notes than rows.
                val notes = indexSection.topExceptions.mapNotNull { excLine ->
                    Session.exceptionsNotes.firstOrNull { it.first == excLine.second.name }?.second
                }

                // Rows show only the class name part of each exception, while the note lookup
                // above uses the full name.
                overview.renderEntry(
                    overview.uiExcBox,
                    excColor,
                    "Top Exceptions",
                    indexSection.topExceptions.map { Pair(it.first, it.second.name.getClassNamePart()) }
                )

                // Notes are rendered into the same box after the entries.
                renderNotes(
                    overview.uiExcBox,
                    notes,
                    "#FA6400"
                )
            }
        }
    }

}
