/*
 * When invoked, builds a 120-wide popup menu with one item per TimeRangeField.BEGIN value;
 * choosing an item shows its title in beginLabel and stores it in currentBegin.
 */
package com.gardedor.ws.ui.components

internal  class TimeRangeFieldBeginPopupClosure2(private val timeRangeField: TimeRangeField) : () ->PopupMenu {

    override fun invoke(): PopupMenu {
        return PopupMenu(fixedWidth = 120.0).apply {
            TimeRangeField.BEGIN.values().forEach { begin ->
                addMenuItem(begin.title, action = {
                    timeRangeField.beginLabel.text = begin.title
                    timeRangeField.currentBegin.set( begin)
                })
            }
        }
    }
}
