/*
 * Cell factory for the Long columns of the ParamItem tree table, rendering each value through
 * toElapsedTime.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.misc.toElapsedTime

import javafx.scene.control.TreeTableCell
import javafx.scene.control.TreeTableColumn
import javafx.util.Callback

object UIRootCallsInitializeTreeTableViewClosure4 : Callback<TreeTableColumn<ParamItem, Long>, TreeTableCell<ParamItem, Long>> {
	override fun call(it: TreeTableColumn<ParamItem, Long>): TreeTableCell<ParamItem, Long> = object : TreeTableCell<ParamItem, Long>() {
		public override fun updateItem(item: Long?, empty: Boolean) {
			super.updateItem(item, empty)
			val data = treeTableRow.item
			// A null value, an empty cell or a row with no item all fall to the else branch.
			if (!empty && data != null && item != null) {
				text = item.toElapsedTime()
			} else {
				// Clearing both graphic and text blanks a recycled cell completely.
				graphic = null
				text = null
			}
		}
	}
}
