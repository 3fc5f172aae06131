/*
 * Creates cells for a String column that show the row call's component name, with a tooltip giving
 * the method through humanReadableMethod. Calls that threw an exception are shown in bold red. The
 * text comes from the row's CallWrapper, not from the cell's own item.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.misc.humanReadableMethod
import com.gardedor.ws.model.CallWrapper

import javafx.scene.control.OverrunStyle
import javafx.scene.control.TreeTableCell
import javafx.scene.control.TreeTableColumn
import javafx.scene.control.Tooltip
import javafx.scene.paint.Color
import javafx.util.Callback

internal class UIRootCallInitializeClosure9(private val rootCall: UIRootCall) : Callback<TreeTableColumn<CallWrapper, String>, TreeTableCell<CallWrapper, String>> {
    override fun call(p1: TreeTableColumn<CallWrapper, String>?): TreeTableCell<CallWrapper, String> {
        return object : TreeTableCell<CallWrapper, String>() {
            override fun updateItem(item: String?, empty: Boolean) {
                super.updateItem(item, empty)

                val inv = treeTableRow.item
                if (!empty && inv != null) {
                    textOverrun = OverrunStyle.CENTER_ELLIPSIS
                    // With epositionProperty on, the name gets a prefix of call order and stack
                    // depth, for example (3,2) followed by the component.
                    text = if (rootCall.epositionProperty.get()) "(${inv.c.callOrder},${inv.c.stackDepth}) ${inv.component}" else inv.component

                    // Reuses the cell's tooltip when it already has one, so a tooltip is created
                    // only once per cell.
                    tooltip = tooltip ?: Tooltip()
                    tooltip.text = inv.method.humanReadableMethod()

                    if(inv.c.isExceptionThrown) {
                        style = "-fx-font-weight: bold;"
                        textFill = Color.RED
                    } else {
                        // Style and colour are reset explicitly because cells are recycled across
                        // rows and would otherwise keep an earlier row's bold red look.
                        style=""
                        textFill = Color.BLACK
                    }
                } else {
                    text=null
                    graphic=null
                }
            }
        }
    }

}
