/*
 * Menu action that replaces the tree table's root with a fresh LazyTreeItem for rootValue and
 * stores it in rootCall.rootItem.
 */
package com.gardedor.ws.ui.calls.stage

import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.event.EventHandler

internal class UIRootCallTableTreeContextMenuClosure(private val rootCall: UIRootCall) : EventHandler<ActionEvent> {
    override fun handle(it: ActionEvent?) {
        rootCall.treeTable.root = null
        val ritem = LazyTreeItem(rootCall.rootValue)
        rootCall.rootItem = ritem
        rootCall.treeTable.root = rootCall.rootItem
        // Expansion is deferred to a later runnable on the application thread, after the new root
        // is set on the table.
        Platform.runLater { ritem.isExpanded = true }
    }
}
