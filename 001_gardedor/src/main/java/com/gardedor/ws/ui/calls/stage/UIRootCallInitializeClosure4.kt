/*
 * Creates tree table cells that draw a numeric call metric as a LabeledProgressBar: the bar's fill
 * comes from the cell item, and its label comes from supplyValue applied to the row's CallWrapper.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.CallWrapper
import com.gardedor.ws.ui.common.LabeledProgressBar
import javafx.scene.control.ContentDisplay
import javafx.scene.control.TreeTableCell
import javafx.scene.text.TextAlignment

object UIRootCallInitializeClosure4 {
    operator fun <T> invoke(
        textAlign: TextAlignment = TextAlignment.CENTER,
        supplyValue: (CallWrapper) -> T
    ): TreeTableCell<CallWrapper, T> =
        object : TreeTableCell<CallWrapper, T>() {
            // Created on the cell's first non-empty update and reused as the cell is recycled for
            // other rows.
            private var lpb: LabeledProgressBar? = null

            override fun updateItem(item: T?, empty: Boolean) {
                super.updateItem(item, empty)

                val inv: CallWrapper? = treeTableRow.item
                if (!empty && inv != null) {
                    val f = supplyValue(inv)
                    if (lpb == null) {
                        lpb = LabeledProgressBar(textAlign)
                    }
                    // The format is chosen from the item's type but applied to f: a Long gives
                    // "%d", so 42 shows "42", and anything else gives "%.2f", so 0.456 shows
                    // "0.46".
                    val format = when (item) {
                        is Long -> "%d"
                        else -> "%.2f"
                    }
                    lpb?.setValue(
                        when (item) {
                            is Long -> item.toDouble()
                            else -> item as Double
                        }
                    )
                    lpb?.setText(String.format(format, f))
                    graphic = lpb
                    // GRAPHIC_ONLY hides the cell text, so only the bar shows.
                    contentDisplay = ContentDisplay.GRAPHIC_ONLY
                } else {
                    // Empty cells hide the bar but keep the instance for reuse.
                    graphic = null
                }
            }
        }

}
