package com.gardedor.ws.ui.calls.stage.treeitem

import com.gardedor.ws.model.Call

import javafx.collections.ObservableList
import javafx.scene.control.TreeItem

/**
 * Tree item of the critical path: under each call only the invokee that took the longest.
 */
class CriticalTreeItem(w: Call?) : TreeItem<Call>(w) {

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
        hasLoadedChildren = true
        // The path is a single line, so expanding a node expands its child as well
        addEventHandler(branchExpandedEvent<Call>()) {
            children.firstOrNull()?.isExpanded = true
        }
        value?.invokees?.maxByOrNull { it.duration }?.also { super.getChildren().setAll(CriticalTreeItem(it)) }
    }
}
