package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.CallWrapper

import javafx.collections.ObservableList
import javafx.scene.control.TreeItem

/**
 * Tree item of a root call's execution stack: its children, the call's invokees, are made when first asked for.
 */
class LazyTreeItem(w: CallWrapper?) : TreeItem<CallWrapper>(w) {

    private var hasLoadedChildren = false

    override fun isLeaf(): Boolean {
        if (!hasLoadedChildren) {
            loadChildren()
        }
        return super.getChildren().isEmpty()
    }

    override fun getChildren(): ObservableList<TreeItem<CallWrapper>> {
        if (!hasLoadedChildren) {
            loadChildren()
        }
        return super.getChildren()
    }

    private fun loadChildren() {
        hasLoadedChildren = true
        // Expanding a node with a single child expands that child as well
        addEventHandler(branchExpandedEvent<CallWrapper>()) {
            if (children.size == 1) {
                children.firstOrNull()?.isExpanded = true
            }
        }
        value?.c?.invokees?.map { LazyTreeItem(CallWrapper(it)) }?.also { super.getChildren().setAll(it) }
    }
}
