/*
 * A tree table cell that shows a Double fraction as a right-aligned progress bar. The bar is
 * labeled with the row's duration as elapsed time, and it is created on first use and then reused.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.misc.toElapsedTime
import com.gardedor.ws.model.CallWrapper
import com.gardedor.ws.ui.common.LabeledProgressBar
import javafx.scene.control.ContentDisplay
import javafx.scene.control.TreeTableCell
import javafx.scene.text.TextAlignment

class UIRootCallInitializeClosure8x1 internal constructor() : TreeTableCell<CallWrapper, Double>()
{
    private var lpb: LabeledProgressBar? = null

    public override fun updateItem(item: Double?, empty: Boolean)
    {
        super.updateItem(item, empty)

        val inv = treeTableRow.item

        // The item sets the bar fill while the label shows the row's absolute duration. An empty
        // cell, a missing row or a null item clears the graphic.
        if (!empty && inv != null && item != null)
        {
            if (lpb == null)
            {
                lpb = LabeledProgressBar(TextAlignment.RIGHT)
            }

            lpb?.setValue(item)
            lpb?.setText(inv.duration.toElapsedTime())

            graphic = lpb
            contentDisplay = ContentDisplay.GRAPHIC_ONLY
        }
        else
        {
            graphic = null
        }
    }

}
