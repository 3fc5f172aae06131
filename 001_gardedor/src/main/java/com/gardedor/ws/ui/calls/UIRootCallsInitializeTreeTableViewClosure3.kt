/*
 * Supplies a cell factory for a second Int column of the ParamItem tree table, formatting each
 * value as a locale-grouped integer.
 */
package com.gardedor.ws.ui.calls

import java.text.NumberFormat

import javafx.scene.control.TreeTableCell
import javafx.scene.control.TreeTableColumn
import javafx.util.Callback

object UIRootCallsInitializeTreeTableViewClosure3 : Callback<TreeTableColumn<ParamItem, Int>, TreeTableCell<ParamItem, Int>> {
	override fun call(it: TreeTableColumn<ParamItem, Int>): TreeTableCell<ParamItem, Int> = object : TreeTableCell<ParamItem, Int>() {
		override fun updateItem(item: Int?, empty: Boolean) {
			super.updateItem(item, empty)
			val data = treeTableRow.item
			// Empty cells and rows with no item get null text, so a reused cell drops its old
			// number.
			if (!empty && data != null) {
				text = NumberFormat.getIntegerInstance().format(item)
			} else {
				text = null
			}
		}
	}
}
