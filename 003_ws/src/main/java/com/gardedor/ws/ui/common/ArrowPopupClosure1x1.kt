/*
 * Renders each PopupAction as wrapping Text, with the wrap width kept at the popup list's width
 * minus 15 pixels.
 */
package com.gardedor.ws.ui.common

import javafx.scene.control.ListCell
import javafx.scene.text.Text

class ArrowPopupClosure1x1(private val outer: ArrowPopupClosure): ListCell<PopupAction>() {
    override fun updateItem(item: PopupAction?, empty: Boolean) {
        super.updateItem(item, empty)
        // Clearing both text and graphic stops recycled cells from showing a stale action.
        if (item == null || empty) {
            text = null
            graphic = null
            return
        }

        graphic = Text(item.text).also { text ->
            text.wrappingWidthProperty().bind(outer.popup.list.widthProperty().subtract(15))
            // A preferred width of zero lets the cell shrink to the list's width instead of
            // widening to fit the text.
            prefWidth = 0.0
        }
    }
}
