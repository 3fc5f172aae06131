/*
 * Wraps a parameter item in a tree item whose child items are built from its children only on the
 * first call to isLeaf or getChildren. Unlike the call tree item, expanding a single child does
 * not open that child as well.
 */
package com.gardedor.ws.ui.calls.stage.treeitem

import com.gardedor.ws.ui.calls.ParamItem

import javafx.collections.ObservableList
import javafx.scene.control.TreeItem

class ParamTreeItem(w: ParamItem?) : TreeItem<ParamItem>(w) {

    private var hasLoadedChildren = false

    /**
     * Leaf status forces loading, so a node shows an expand arrow only if it really has children.
     */
    override fun isLeaf(): Boolean {
        if (!hasLoadedChildren) {
            loadChildren()
        }
        return super.getChildren().isEmpty()
    }

    override fun getChildren(): ObservableList<TreeItem<ParamItem>> {
        if (!hasLoadedChildren) {
            loadChildren()
        }
        return super.getChildren()
    }

    private fun loadChildren() {
        hasLoadedChildren = true
        value.children
            .map { t: ParamItem -> ParamTreeItem(t) }
            .also { super.getChildren().setAll(it) }
    }
}
