/*
 * Wraps a call in a tree item that builds child items from its invokees only when the tree first
 * asks for children or leaf status. This way a deep call tree is built only as far as the user
 * expands it.
 */
package com.gardedor.ws.ui.calls.stage.treeitem

import com.gardedor.ws.model.Call

import javafx.collections.ObservableList
import javafx.scene.control.TreeItem

class LazyTreeItem(w: Call?) : TreeItem<Call>(w) {

    private var hasLoadedChildren = false

    override fun isLeaf(): Boolean {
        if (!hasLoadedChildren) {
            loadChildren()
        }
        return super.getChildren().isEmpty()
    }

    override fun getChildren(): ObservableList<TreeItem<Call>> {
        if (!hasLoadedChildren) {
            loadChildren()
        }
        return super.getChildren()
    }

    private fun loadChildren() {
        // The flag is set before building, so the expand handler below is registered only once per
        // item.
        hasLoadedChildren = true
        // Expanding a node with a single child expands that child as well
        addEventHandler(branchExpandedEvent<Call>()) {
            if (children.size == 1) {
                val item = children.firstOrNull();
                item?.isExpanded = true
            }
        }
        // Null invokees leave the child list empty, so the item reports itself as a leaf.
        value.invokees?.map { t: Call -> LazyTreeItem(t) }?.also { super.getChildren().setAll(it) }
    }
}
