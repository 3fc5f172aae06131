/*
 * Switches the execution tree to the chosen view type. It updates the combo label, builds a new
 * root item for that type and installs it as the tree's root.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.ui.calls.stage.treeitem.CriticalTreeItem
import com.gardedor.ws.ui.calls.stage.treeitem.LazyTreeItem
import javafx.application.Platform

internal class EntryPointViewViewComboClosure2x1x1x1(private val view: EntryPointView, private val type: EntryPointView.ViewType) : ()->Unit {
    override fun invoke() {
        view.uiView.text = type.display
        val ri = when(type) {
            EntryPointView.ViewType.COMPLETE -> LazyTreeItem(view.rootValue)
            EntryPointView.ViewType.CRITICAL -> CriticalTreeItem(view.rootValue)
            // EXCEPTIONS uses the lazy tree but first lets extractErrors process it, before it is
            // shown.
            EntryPointView.ViewType.EXCEPTIONS -> LazyTreeItem(view.rootValue).also {ti ->
                view.extractErrors(ti)
            }
        }
        // detach the old root before installing the new one
        view.uiExecutionTree.root = null
        view.rootItem = ri
        view.uiExecutionTree.root = view.rootItem
        // Expansion is deferred to a later UI pulse, after the tree has taken the new root.
        Platform.runLater { view.rootItem?.isExpanded = true }
    }

}
