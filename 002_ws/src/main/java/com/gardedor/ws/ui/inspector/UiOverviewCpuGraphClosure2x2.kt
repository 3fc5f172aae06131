/*
 * Fills and positions the CPU graph tooltip for a hovered point by looking up the index section at
 * the point's data index. It shows the time and duration, then stacks the calls count, on-CPU,
 * off-CPU and top off-CPU box downward. A running Y offset grows after each shown label by a label
 * height plus 2, so a hidden label leaves no gap.
 */
package com.gardedor.ws.ui.inspector

import com.gardedor.ws.extensions.toElapsedTime
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.ui.common.GraphPoint
import com.gardedor.ws.ui.common.Spot
import java.text.NumberFormat

internal class UiOverviewCpuGraphClosure2x2(
    private val overview: UiOverview
) : (GraphPoint, List<Spot>) -> Unit {

    override fun invoke(gPoint: GraphPoint, spots: List<Spot>) {
        val indexSection = overview.indexData.getOrNull(gPoint.dataIndex)
        // Shift the tooltip to the left when the top off-CPU box would overflow the axis
        val borderOffset = if (indexSection != null && indexSection.topOffCpu.isNotEmpty() && gPoint.x + overview.uiCpuBox.maxWidth > overview.uiXAxis.width)
            -overview.uiCpuBox.maxWidth
        else
            0.0

        // Labels sit 16 units right of the point; if a box with maxWidth 200 overflows, xOffset
        // becomes 16 - 200 = -184.
        val xOffset = 16.0 + borderOffset

        overview.uiCurrentTime.isVisible = true
        overview.uiCurrentTime.text = gPoint.currentTime.toTimeDateString()
        overview.uiCurrentTime.translateX = gPoint.x + xOffset

        overview.translateYLabel(overview.uiCurrentDuration, gPoint.y, gPoint.yValue.toElapsedTime(true))

        var optionalYOffset = 0.0

        // Spots are read by position: index 0 is off-CPU and index 1 is on-CPU, and a missing spot
        // hides its label.
        val offCpuSpot = spots.getOrNull(0)
        val onCpuSpot = spots.getOrNull(1)

        // The box is hidden first so that it stays hidden when the section is missing or has no
        // top off-CPU methods.
        overview.uiCpuBox.isVisible = false
        // Without a section, only the time and duration update, and the other labels keep their
        // earlier visibility.
        if (indexSection != null) {
            overview.uiCpuCallsCount.isVisible = true
            overview.uiCpuCallsCount.text = "Calls Count: ${NumberFormat.getIntegerInstance().format(indexSection.nCalls)}"
            overview.uiCpuCallsCount.translateX = gPoint.x + xOffset

            overview.uiCpuCallsCount.translateY = gPoint.y + optionalYOffset
            optionalYOffset += overview.uiOnCpu.height + 2

            overview.uiOnCpu.isVisible = onCpuSpot != null
            if (onCpuSpot != null) {
                overview.uiOnCpu.text = "On CPU: ${onCpuSpot.v.toElapsedTime(true)}"
                overview.uiOnCpu.translateX = gPoint.x + xOffset
                overview.uiOnCpu.translateY = gPoint.y + optionalYOffset
                optionalYOffset += overview.uiOnCpu.height + 2
            }

            overview.uiOffCpu.isVisible = offCpuSpot != null
            if (offCpuSpot != null) {
                overview.uiOffCpu.text = "Off CPU: ${offCpuSpot.v.toElapsedTime(true)}"
                overview.uiOffCpu.translateX = gPoint.x + xOffset
                overview.uiOffCpu.translateY = gPoint.y + optionalYOffset
                optionalYOffset += overview.uiOffCpu.height + 2
            }

            if (indexSection.topOffCpu.isNotEmpty()) {
                overview.uiCpuBox.isVisible = true
                overview.uiCpuBox.translateX = gPoint.x + xOffset
                overview.uiCpuBox.translateY = gPoint.y + optionalYOffset

                // Each top entry is reduced to its first value paired with the name of its second
                // before rendering.
                val map2 = indexSection.topOffCpu.map { Pair(it.first, it.second.name) }
                overview.renderEntry(overview.uiCpuBox, offCpuColor, "Top Off-CPU Methods", map2)
            }
        }
    }
}
