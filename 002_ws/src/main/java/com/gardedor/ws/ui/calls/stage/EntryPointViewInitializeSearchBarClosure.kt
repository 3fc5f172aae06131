/*
 * Search-bar handler that ignores blank input, clears the tree selection and selects the node that
 * searchTree returns from the current root item, if any.
 */
package com.gardedor.ws.ui.calls.stage

internal class EntryPointViewInitializeSearchBarClosure(private val view: EntryPointView) : (String?)->Unit {
    override fun invoke(node: String?) {
        if(node.isNullOrBlank()) return
        view.uiExecutionTree.selectionModel.clearSelection()
        view.searchTree(node, view.rootItem)?.also { view.selectElement(it) }
    }

}
