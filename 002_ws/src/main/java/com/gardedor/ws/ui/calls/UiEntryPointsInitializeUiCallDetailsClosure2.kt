/*
 * Rebuilds the call tree by grouping root calls under the value of one parameter, as reduced by
 * matchGroup with the given regex. Each group becomes a node whose children are one leaf per call,
 * and the view then switches to the tree.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.EntryPoint
import com.gardedor.ws.ui.calls.stage.treeitem.ParamTreeItem

internal class UiEntryPointsInitializeUiCallDetailsClosure2(private val uiEntryPoints: UiEntryPoints) :
    (Regex, String) -> Unit {
    override fun invoke(rx: Regex, pKey: String) {
        uiEntryPoints.rootItem.children.clear()
        // LinkedHashMap keeps groups in first-seen order until the sort below.
        val grouping: MutableMap<String, MutableList<EntryPoint>> = LinkedHashMap()
        for (element in uiEntryPoints.rootCalls) {
            // Calls with no parameters all share the group "NO PARAMETERS".
            val innerKey: String = if (element.root.parametersMap.isEmpty()) {
                "NO PARAMETERS"
            } else {
                val innerKeyAppender: Map<String, String> =
                    element.root.parametersMap.filter { e -> e.key == pKey }
                // When no key equals pKey, null is passed to matchGroup.
                uiEntryPoints.matchGroup(innerKeyAppender.values.firstOrNull(), rx)
            }
            val values = grouping.getOrPut(innerKey) { ArrayList() }
            values.add(element)
        }
        for ((key, value) in grouping) {
            val treeItems: List<ParamItem> = value.map {
                ParamItem(
                    it.root.methodHumanReadable,
                    it.root.duration,
                    it.root.internalErrorsCount,
                    it
                )
            }
            // Group totals are summed from the leaves: calls lasting 10, 20 and 5 give a group
            // duration of 35.
            val sumDuration = treeItems.sumOf { r -> r.duration }
            val sumExc = treeItems.sumOf { r -> r.exceptions }
            val paramItem = ParamItem(key, sumDuration, sumExc, null)
            paramItem.children.addAll(treeItems)
            uiEntryPoints.rootItem.children.add(ParamTreeItem(paramItem))
        }
        // Sorting by name only happens when there are two or more groups.
        if (uiEntryPoints.rootItem.children.size > 1) {
            uiEntryPoints.rootItem.children.sortWith(TreeItemNameComparator())
        }
        uiEntryPoints.switchToTree()
    }
}
