/*
 * Builds cells for an Int column of the call tree that show a call's error count, right-aligned,
 * and bold when it is above zero.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.CallWrapper
import javafx.scene.control.TreeTableCell
import javafx.scene.control.TreeTableColumn
import javafx.util.Callback

object UIRootCallInitializeClosure10 : Callback<TreeTableColumn<CallWrapper, Int>, TreeTableCell<CallWrapper, Int>> {
    override fun call(param: TreeTableColumn<CallWrapper, Int>?): TreeTableCell<CallWrapper, Int> {
        return object : TreeTableCell<CallWrapper, Int>() {
            override fun updateItem(item: Int?, empty: Boolean) {
                super.updateItem(item, empty)
                // The text comes from the row's CallWrapper rather than from the cell item, so the
                // column's value factory does not change what is shown.
                val inv: CallWrapper? = treeTableRow.item
                if (empty || inv == null) {
                    text = null
                    graphic = null
                } else {
                    text = inv.errors.toString()
                    // For example, 3 errors show "3" in bold, while 0 shows "0" in normal weight.
                    style = when {
                        inv.errors > 0 -> "-fx-font-weight: bold;-fx-alignment: CENTER-RIGHT;"
                        else -> "-fx-alignment: CENTER-RIGHT;"
                    }
                }
            }
        }
    }
}
