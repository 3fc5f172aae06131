/*
 * Builds a popup with one entry per BEGIN value; choosing an entry updates beginLabel and
 * currentBegin, which triggers re-evaluation.
 */
package com.gardedor.ws.ui.common

class UITimeBarBeginPopupClosure2(private val bar: UITimeBar) : () -> PopupMenu {
    override fun invoke(): PopupMenu {
        val menu = PopupMenu()

        UITimeBar.BEGIN.values().forEach {
            menu.addEntry(it.title) {
                bar.beginLabel.text = it.title
                bar.currentBegin.set(it)
            }
        }

        return menu
    }
}
