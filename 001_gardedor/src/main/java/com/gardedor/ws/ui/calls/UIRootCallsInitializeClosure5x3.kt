/*
 * Before the table's context menu opens, disables its class-bytes item when more than one row is
 * selected. The cast assumes that menu is a RecordsCtxMenu.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.managerService
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.model.RootCallWrapper
import javafx.event.EventHandler
import javafx.scene.control.TableView
import javafx.scene.input.ContextMenuEvent

internal class UIRootCallsInitializeClosure5x3(private val view: TableView<RootCallWrapper>) : EventHandler<ContextMenuEvent> {
    override fun handle(it: ContextMenuEvent) {
        val ctx = view.contextMenu as RecordsCtxMenu
        // Without the agent configuration permission, the configure menu's disabled state is left
        // as it was.
        if (managerService.hasPermission(UserPermission.CONFIGURE_AGENTS))
            ctx.confMenu.isDisable = view.selectionModel.selectedIndices.size > 1
        ctx.getClassBytesItem.isDisable = view.selectionModel.selectedIndices.size > 1
    }
}
