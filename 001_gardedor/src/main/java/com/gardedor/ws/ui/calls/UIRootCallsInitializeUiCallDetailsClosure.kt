/*
 * Rebuilds the calls tree by grouping every root call on a regex match of one parameter's value,
 * then switches to the tree view. Each group's parent item sums its calls' durations and
 * exceptions and has one child per call.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.model.RootCallWrapper
import com.gardedor.ws.ui.calls.stage.treeitem.ParamTreeItem

internal class UIRootCallsInitializeUiCallDetailsClosure(private val calls: UIRootCalls) : (Regex, String) -> Unit {
    override fun invoke(rx: Regex, pKey: String) {
        // Clearing first makes each call replace the previous tree rather than add to it.
        calls.rootItem.children.clear()
        val list = calls.rootCalls

        // Group calls by the regex match on the value of the chosen parameter
        list.groupBy {
            // Calls with no parameters at all form a single group under this label.
            if (it.parameters.isEmpty()) "NO PARAMETERS"
            else calls.matchGroup(it.parameters.filterKeys { pr -> pr == pKey }.values.firstOrNull(), rx)
        }.forEach { (key, value) ->
            val callItems = value.map {
                ParamItem(it.methodHumanReadableShort, it.durationProperty().get(), it.errorsInsideProperty().get(), it)
            }
            val item =
                ParamItem(key, callItems.sumOf { it.duration }, callItems.sumOf { it.exceptions })
            item.children.addAll(callItems)
            calls.rootItem.children += ParamTreeItem(item)
        }

        // Groups are sorted by name; lists with zero or one group are left as they are.
        calls.rootItem.children.let { if (it.size > 1) it.sortBy { it.value.name } }
        calls.switchToTree()
    }
}
