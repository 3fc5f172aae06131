/*
 * Gives each ParamItem tree node an Int cell value: its number of children. A tree item holding no
 * value yields null.
 */
package com.gardedor.ws.ui.calls

import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.beans.value.ObservableValue
import javafx.scene.control.TreeTableColumn
import javafx.util.Callback

object UIRootCallsInitializeTreeTableViewClosure : Callback<TreeTableColumn.CellDataFeatures<ParamItem, Int>, ObservableValue<Int>> {

	override fun call(it: TreeTableColumn.CellDataFeatures<ParamItem, Int>): ReadOnlyObjectWrapper<Int>? {
		return it.value.value?.let { param -> ReadOnlyObjectWrapper(param.children.size) }
	}

}
