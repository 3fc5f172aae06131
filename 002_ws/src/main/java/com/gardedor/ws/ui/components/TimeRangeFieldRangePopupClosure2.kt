/*
 * When invoked, builds a 120-wide popup menu with one item per TimeRangeField.Range value;
 * choosing an item shows its title in timeLabel and stores it in currentRange.
 */
package com.gardedor.ws.ui.components

internal class TimeRangeFieldRangePopupClosure2(private val timeRangeField: TimeRangeField) : () -> PopupMenu {
    override fun invoke(): PopupMenu {
        return PopupMenu(fixedWidth = 120.0).apply {
            TimeRangeField.Range.values().forEach { range ->
                addMenuItem(range.title, action = {
                    timeRangeField.timeLabel.text = range.title
                    timeRangeField.currentRange.set(range)
                })
            }
        }
    }
}
