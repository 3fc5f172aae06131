/*
 * Builds a popup with one entry per RANGE value; choosing an entry updates timeLabel and
 * currentRange, which triggers re-evaluation.
 */
package com.gardedor.ws.ui.common

class UITimeBarRangePopupClosure2(private val bar: UITimeBar) : () -> PopupMenu {
    override fun invoke(): PopupMenu {
        val menu = PopupMenu()

        UITimeBar.RANGE.values().forEach {
            menu.addEntry(it.title) {
                bar.timeLabel.text = it.title
                bar.currentRange.set(it)
            }
        }

        return menu
    }
}
