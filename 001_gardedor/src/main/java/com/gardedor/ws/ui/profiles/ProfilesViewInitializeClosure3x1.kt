/*
 * Puts a menu icon with a hand cursor in a profiles-table cell. A click shows the row profile's
 * actions menu to the left of the icon.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.components.PopupMenu

import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.control.ContentDisplay
import javafx.scene.control.TableCell
import javafx.scene.input.MouseEvent
import javafx.scene.layout.StackPane

class ProfilesViewInitializeClosure3x1(private val view: ProfilesView) : (TableCell<SuperProfile, String>) -> Unit {
    override fun invoke(cell: TableCell<SuperProfile, String>) {
        val sp = cell.tableRow.item as SuperProfile
        cell.alignment = Pos.TOP_CENTER
        cell.contentDisplay = ContentDisplay.GRAPHIC_ONLY
        val pane = StackPane()
        pane.cursor = Cursor.HAND
        pane.children.add(makeIcon("/img/navigation-menu-vertical@32x2.png", 24))
        pane.setOnMouseClicked { event -> pane.toggleActionsMenu(view, sp, event) }
        cell.graphic = pane
    }

    // The menu is created once and then kept in the pane's user data
    private fun StackPane.toggleActionsMenu(view: ProfilesView, sp: SuperProfile, event: MouseEvent) {
        val m = userData
        // Anything in userData that is not a PopupMenu, including null on the first click, leads
        // to a fresh menu from createActionsMenu.
        val menu = if (m is PopupMenu) m else view.createActionsMenu(sp)

        // A click while the menu is open leaves it open instead of showing it again.
        if (menu.isShowing) return

        menu.show(this, PopupMenu.HPosition.LEFT)
        userData = menu
    }
}
