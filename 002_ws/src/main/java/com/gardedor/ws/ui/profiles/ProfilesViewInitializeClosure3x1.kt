/*
 * Builds the actions cell of a profiles table row: a hand-cursor menu icon that opens a popup of
 * actions for that row's profile. The popup is built on first click and kept in the icon pane's
 * userData for reuse.
 */
package com.gardedor.ws.ui.profiles

import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.components.PopupMenu
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.control.ContentDisplay
import javafx.scene.control.TableCell
import javafx.scene.layout.StackPane

/**
 * Menu cell factory
 */
internal class ProfilesViewInitializeClosure3x1(
    private val view: ProfilesView
) : (TableCell<SuperProfile, String>) -> Unit {
    override fun invoke(cell: TableCell<SuperProfile, String>) {
        // The row must already hold a SuperProfile when the cell is set up, since the cast reads
        // it directly.
        val sp = cell.tableRow.item as SuperProfile

        // Create menu button graphic
        cell.alignment = Pos.TOP_CENTER
        cell.contentDisplay = ContentDisplay.GRAPHIC_ONLY

        val pane = StackPane()
        pane.cursor = Cursor.HAND
        pane.children.add(makeIcon("/img/navigation-menu-vertical@32x2.png", 24))

        // Add click handler
        pane.setOnMouseClicked {
            // Check for existing menu
            val menu = pane.userData as? PopupMenu ?: view.createActionsMenu(sp)

            // Display (if not shown already) and store state
            if (menu.isShowing) return@setOnMouseClicked
            menu.show(pane, PopupMenu.HPosition.LEFT)
            // Storing the menu here makes later clicks reuse it instead of building a new one.
            pane.userData = menu
        }

        // Apply graphic
        cell.graphic = pane
    }
}
