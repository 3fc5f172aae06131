/*
 * Fills a profiles-table application cell with the application's name and a number badge for the
 * row profile's attachedAgentsSize, aligned top-left.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.Application
import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.ui.common.attachedNumberInListView

import javafx.geometry.Pos
import javafx.scene.control.TableCell

object ProfilesViewInitializeClosure2x1 : (TableCell<SuperProfile, Application>) -> Unit {
    override fun invoke(cell: TableCell<SuperProfile, Application>) {
        val sp = cell.tableRow.item as SuperProfile
        cell.alignment = Pos.TOP_LEFT
        cell.text = cell.item.name
        cell.graphic = attachedNumberInListView(sp.attachedAgentsSize)
    }
}
