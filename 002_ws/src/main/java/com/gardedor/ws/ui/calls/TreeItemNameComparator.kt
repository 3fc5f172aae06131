/*
 * Orders tree items alphabetically by their ParamItem name; null items or values throw.
 */
package com.gardedor.ws.ui.calls

import javafx.scene.control.TreeItem

class TreeItemNameComparator<T : TreeItem<ParamItem?>?> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(a!!.value!!.name, b!!.value!!.name)
    }
}
