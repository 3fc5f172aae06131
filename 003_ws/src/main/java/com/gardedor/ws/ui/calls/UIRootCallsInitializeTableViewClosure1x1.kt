/*
 * Cell-update routine for a text column of root calls: shows the cell's string, with the icon for
 * the row's agent type as its graphic.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.misc.getAgentIcon
import com.gardedor.ws.model.RootCallWrapper
import javafx.scene.control.TableCell

internal object UIRootCallsInitializeTableViewClosure1x1 : Function1<TableCell<RootCallWrapper, String>, Unit> {

    override fun invoke(cell: TableCell<RootCallWrapper, String>) {
        val inv: RootCallWrapper = cell.tableRow.item as RootCallWrapper
        cell.text = cell.item
        cell.graphic = getAgentIcon(inv.agentType)
    }
}
