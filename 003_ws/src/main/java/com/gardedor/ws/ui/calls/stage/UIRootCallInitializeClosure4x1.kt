/*
 * A tree table cell that draws a numeric value as a labeled progress bar, and creates that bar
 * once for each cell instance.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.CallWrapper
import com.gardedor.ws.ui.common.LabeledProgressBar
import javafx.scene.control.ContentDisplay
import javafx.scene.control.TreeTableCell
import javafx.scene.text.TextAlignment

class UIRootCallInitializeClosure4x1 internal constructor(private val supplyValue:
                   (CallWrapper) -> Any?,
                   private val textAlign: TextAlignment)
    : TreeTableCell<Any?, Any?>()
{
    private var lpb: LabeledProgressBar? = null

    public override fun updateItem(item: Any?, empty: Boolean)
    {
        super.updateItem(item, empty)

        // The row item is cast to CallWrapper, and supplyValue computes the label text from it,
        // while the cell's own item sets the bar fill.
        val inv = (getTreeTableRow().item as CallWrapper?)

        if (!empty && inv != null)
        {
            val value = supplyValue(inv)

            if (lpb == null)
            {
                lpb = LabeledProgressBar(textAlign)
            }

            // A Long item selects an integer format and any other item selects two decimals, so
            // 0.4567 is shown as 0.46. The format is chosen by the item's type but applied to
            // supplyValue's result.
            val format = if (item is Long) "%d" else "%.2f"

            lpb?.setValue(
                    if (item is Long)
                    {
                        item.toDouble()
                    }
                    else
                    {
                        (item as Double).toDouble()
                    })

            lpb?.setText(String.format(format, value))

            graphic = lpb
            contentDisplay = ContentDisplay.GRAPHIC_ONLY
        }
        else
        {
            // Clearing the graphic stops a reused cell from showing a bar left over from an
            // earlier row.
            graphic = null
        }
    }
}
