/*
 * Sorts tree items in ascending order by the natural string order of their values.
 */
package com.gardedor.ws.ui.common

import javafx.scene.control.TreeItem

object UIKVMetricsTreeSortAllClosure : Comparator<TreeItem<String>> {
    override fun compare(o1: TreeItem<String>, o2: TreeItem<String>): Int {
        return o1.value.compareTo(o2.value)
    }
}
