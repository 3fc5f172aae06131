/*
 * Builds a row from the SimpleListCell FXML that shows a fixed key and value, and whose action
 * icon opens a popup menu that forwards Edit and Delete to the constructor callbacks.
 */
package com.gardedor.ws.ui.common

import com.gardedor.ws.Session
import com.gardedor.ws.model.User
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.PopupMenu
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.StackPane

/**
 * Simple list cell that shows a key and its value, it can be edited or deleted from the actions menu
 *
 */
class UiSimpleListCell(val key: String, val value: String, private val onDelete: () -> Unit, private val onEdit: () -> Unit): View("partial/SimpleListCell") {

    @FXML
    private lateinit var keyLabel: Label

    @FXML
    private lateinit var valueLabel: Label

    @FXML
    private lateinit var uiEdit: StackPane

    override val root: Parent by fxml()

    override fun initialize() {
        keyLabel.text = key
        valueLabel.text = value
        // The action icon is hidden unless the session holds ManageExceptionsMapping, so without
        // that permission neither callback can be reached from this cell.
        uiEdit.isVisible = Session.hasPermission(User.Permission.ManageExceptionsMapping)
    }

    @FXML
    fun showActions(ev: MouseEvent) {
        // The menu is anchored to the clicked icon, so this handler must stay bound to a
        // StackPane.
        val icon = ev.source as StackPane
        val menu = PopupMenu(120.0)
        menu.addMenuItem("Edit", "streamline-icon-file-code-edit-1@32x32.png") { onEdit() }
        menu.addMenuItem("Delete", "streamline-icon-bin@32x32.png") { onDelete() }
        menu.show(icon, PopupMenu.HPosition.LEFT)
    }
}
