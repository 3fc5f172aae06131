/*
 * Creates cells for a Double column that draw the value as a LabeledProgressBar, labelled with the
 * row call's duration formatted by toElapsedTime. Each cell keeps one bar, which it creates on the
 * first filled update and reuses after that.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.misc.toElapsedTime
import com.gardedor.ws.model.CallWrapper
import com.gardedor.ws.ui.common.LabeledProgressBar

import javafx.scene.control.ContentDisplay
import javafx.scene.control.TreeTableCell
import javafx.scene.control.TreeTableColumn
import javafx.scene.text.TextAlignment
import javafx.util.Callback

internal object UIRootCallInitializeClosure8 : Callback<TreeTableColumn<CallWrapper, Double>, TreeTableCell<CallWrapper, Double>> {
    override fun call(it: TreeTableColumn<CallWrapper, Double>?): TreeTableCell<CallWrapper, Double> {
        return object : TreeTableCell<CallWrapper, Double>() {
            /**
             * Created lazily and reused across updateItem calls, so a recycled cell doesn't
             * allocate a new bar each time.
             */
            private var lpb:LabeledProgressBar? = null

            override fun updateItem(item: Double?, empty: Boolean) {

                super.updateItem(item, empty)

                val inv = treeTableRow.item
                // The row item is checked as well because the label text comes from the row's
                // call, not from item.
                if (!empty && inv != null && item!=null) {

                    if(lpb==null){
                        lpb = LabeledProgressBar(TextAlignment.RIGHT)
                    }
                    lpb?.setValue(item)
                    lpb?.setText(inv.duration.toElapsedTime())
                    graphic = lpb
                    // Graphic only, so any text the base cell might set does not appear beside the
                    // bar.
                    contentDisplay = ContentDisplay.GRAPHIC_ONLY
                } else {
                    // Empty or incomplete rows drop the graphic, while the bar stays cached for
                    // the next fill.
                    graphic=null
                }
            }
        }
    }
}
