package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.CallWrapper

import javafx.collections.ObservableList
import javafx.scene.control.TreeItem

/**
 * Tree item of a root call's critical path: under each call only the invokee that took the longest.
 */
class CriticalTreeItem(w: CallWrapper?) : TreeItem<CallWrapper>(w) {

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
        // The path is a single line, so expanding a node expands its child as well
        addEventHandler(branchExpandedEvent<CallWrapper>()) {
            children.firstOrNull()?.isExpanded = true
        }
        value?.c?.invokees?.maxByOrNull { it.duration }?.also { super.getChildren().setAll(CriticalTreeItem(CallWrapper(it))) }
    }
}
