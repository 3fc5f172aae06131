/*
 * Cell factory for a string column of the root calls table. Through genericCellFactory, each cell
 * shows its item as text and an icon picked from its row's agent type.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.misc.genericCellFactory
import com.gardedor.ws.misc.getAgentIcon
import com.gardedor.ws.model.RootCallWrapper
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.util.Callback

internal object UIRootCallsInitializeTableViewClosure : Callback<TableColumn<RootCallWrapper, String>, TableCell<RootCallWrapper, String>> {
    override fun call(it: TableColumn<RootCallWrapper, String>): TableCell<RootCallWrapper, String> = genericCellFactory {
        // The cast assumes the cell's row holds a RootCallWrapper.
        val inv = tableRow.item as RootCallWrapper
        text = item
        graphic = getAgentIcon(inv.agentType)
    }
}
