/*
 * Supplies a tree-table column value: the number of children of the row's item, or null when the
 * tree item holds no value.
 */
package com.gardedor.ws.ui.calls

import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.beans.value.ObservableValue
import javafx.scene.control.TreeTableColumn
import javafx.util.Callback

internal object UIRootCallsInitializeTreeTableViewClosure : Callback<TreeTableColumn.CellDataFeatures<ParamItem, Int>, ObservableValue<Int>> {

    override fun call(it: TreeTableColumn.CellDataFeatures<ParamItem, Int>) = it.value.value?.let { inv ->
        val cpu = inv.children.size
        ReadOnlyObjectWrapper(cpu)
    }
}
