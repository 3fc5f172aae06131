/*
 * Menu action that applies shiftRight by the chosen amount and queries again. The width is read in
 * milliseconds, so a 60-minute range ending 10 minutes ago, shifted by 60 minutes, would end 50
 * minutes ahead and instead becomes the 60 minutes ending now.
 */
package com.gardedor.ws.ui.inspector.grid

import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.components.TimeRangeField
import java.time.Instant

internal class EntryPointsGridViewRightShiftPopupClosure2x1x1x1(
    private val gridView: EntryPointsGridView,
    private val selected: TimeRangeField.Range,
) : () -> Unit {

    override fun invoke() {
        val newRange = gridView.currentTimeRange.get().shiftRight(selected.time)

            val now = Instant.now()
            // Do not shift past the present; keep the current width ending now instead
            gridView.currentTimeRange.set(
                if (now.isBefore(newRange.toInstant)) {
                    TimeRange(
                        fromInstant = now.minusMillis(gridView.currentTimeRange.get().width),
                        toInstant = now
                    )
                } else {
                    newRange
                }
            )
            gridView.internalQuery()
    }
}
