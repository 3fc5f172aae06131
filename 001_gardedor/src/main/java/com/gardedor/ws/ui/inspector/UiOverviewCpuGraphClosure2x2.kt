/*
 * Fills in and positions the CPU graph's readout labels for one graph point, acting as a function
 * object that receives the point and its spots. It looks up the index section at the point's data
 * index, then sets the time and duration labels. Below that it stacks the calls count, on-CPU,
 * off-CPU and top off-CPU box downward from the point's y, and each label it shows adds its height
 * plus 2 to the offset. The stacked labels share one x: the point's x, plus a 16 pixel gap, plus a
 * left shift when the box would overflow the axis.
 */
package com.gardedor.ws.ui.inspector

import com.gardedor.ws.extensions.toElapsedTime
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.ui.common.GraphPoint
import com.gardedor.ws.ui.common.Spot
import java.text.NumberFormat

/**
 * Implements the two-argument function type, so the overview can store and call an instance like a
 * lambda.
 */
internal class UiOverviewCpuGraphClosure2x2(private val overview: UiOverview) :
    (GraphPoint, List<Spot>) -> Unit {
    override fun invoke(gPoint: GraphPoint, spots: List<Spot>) {

        val indexSection = overview.indexData.getOrNull(gPoint.dataIndex)
        // Shift the labels to the left when the box would run past the end of the x axis
        val boxAdditionalX = if (indexSection != null && indexSection.topOffCpu.isNotEmpty()) {
            val boxEndPos = gPoint.x + overview.uiCpuBox.maxWidth
            if (boxEndPos > overview.uiXAxis.width)
                -overview.uiCpuBox.maxWidth
            else
                0.0
        } else {
            0.0
        }
        val boxStartAddition = 16.0


        overview.uiCurrentTime.isVisible = true
        overview.uiCurrentTime.text = gPoint.currentTime.toTimeDateString()
        overview.uiCurrentTime.translateX = gPoint.x + boxStartAddition + boxAdditionalX

        // The duration label follows the point's y value, formatted as elapsed time, rather than
        // the shared stacked x.
        overview.translateYLabel(overview.uiCurrentDuration, gPoint.y, gPoint.yValue.toElapsedTime(true))


        // Running y offset below the point, so each shown label sits beneath the previous one.
        var currentBoxOffset = 0.0

        // Spot 0 is read as off-CPU and spot 1 as on-CPU; a missing spot hides its label.
        val offCpu = spots.getOrNull(0)
        val onCpu = spots.getOrNull(1)


        // Hidden first so a box from an earlier point disappears unless this section has off-CPU
        // methods.
        overview.uiCpuBox.isVisible = false

        // Without a section for this index, only time and duration are refreshed, and the other
        // labels keep their earlier state.
        if (indexSection != null) {
            overview.uiCpuCallsCount.isVisible = true
            overview.uiCpuCallsCount.text =
                "Calls Count: " + NumberFormat.getIntegerInstance().format(indexSection.nCalls)
            overview.uiCpuCallsCount.translateX = gPoint.x + boxStartAddition + boxAdditionalX
            overview.uiCpuCallsCount.translateY = gPoint.y + currentBoxOffset
            currentBoxOffset += overview.uiOnCpu.height + 2

            overview.uiOnCpu.isVisible = onCpu != null
            onCpu?.let {

                overview.uiOnCpu.text = "On CPU: " + onCpu.v.toElapsedTime(true)
                overview.uiOnCpu.translateX = gPoint.x + boxStartAddition + boxAdditionalX
                overview.uiOnCpu.translateY = gPoint.y + currentBoxOffset
                currentBoxOffset += overview.uiOnCpu.height + 2
            }

            overview.uiOffCpu.isVisible = offCpu != null
            offCpu?.let {
                overview.uiOffCpu.text = "Off CPU: " + offCpu.v.toElapsedTime(true)
                overview.uiOffCpu.translateX = gPoint.x + boxStartAddition + boxAdditionalX
                overview.uiOffCpu.translateY = gPoint.y + currentBoxOffset
                currentBoxOffset += overview.uiOffCpu.height + 2
            }

            if (indexSection.topOffCpu.isNotEmpty()) {
                overview.uiCpuBox.isVisible = true


                overview.uiCpuBox.translateX = gPoint.x + boxStartAddition + boxAdditionalX
                overview.uiCpuBox.translateY = gPoint.y + currentBoxOffset

                // Each row passes an entry's first value together with the method's name.
                overview.renderEntry(
                    overview.uiCpuBox,
                    offCpuColor,
                    "Top Off-CPU Methods",
                    indexSection.topOffCpu.map { Pair(it.first, it.second.name) }
                )
            }
        }
    }

}
