/*
 * Menu action that replaces the view's range with its shiftLeft by the chosen Range's time, then
 * runs a new query for that range.
 */
package com.gardedor.ws.ui.inspector.grid

import com.gardedor.ws.ui.components.TimeRangeField

internal class EntryPointsGridViewLeftShiftPopupClosure2x1x1x1(
    private val gridView: EntryPointsGridView,
    private val selected: TimeRangeField.Range,
) : () -> Unit {

    override fun invoke() {
        gridView.currentTimeRange.set(
            gridView.currentTimeRange.get().shiftLeft(selected.time)
        )
        gridView.internalQuery()
    }
}
