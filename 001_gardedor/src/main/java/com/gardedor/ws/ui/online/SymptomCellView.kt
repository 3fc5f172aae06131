/*
 * Shows one fault as a cell labelled with its time and date. Clicking its icon opens a popup menu
 * whose Inspect item, and whose Delete item when the session user has the DeleteAlertEvents
 * permission, call the callbacks given to the constructor. The menu is built on the first click
 * and reused on later clicks.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.Session
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.model.Fault
import com.gardedor.ws.model.User
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.PopupMenu
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.StackPane

class SymptomCellView(val symptom: Fault,
                      private val onSymptomDelete: () -> Unit,
                      private val onSymtomInspect: () -> Unit): View("online/SymptomCell") {

    override val root: Parent by fxml()

    @FXML private lateinit var title: Label

    private var popupMenu: PopupMenu? = null

    override fun initialize() {
        title.text = symptom.time.toTimeDateString()
    }

    @FXML
    fun showActions(ev: MouseEvent) {
        // The handler must be attached to a StackPane in the layout, or this cast throws
        // ClassCastException.
        val icon = ev.source as StackPane
        // A click while the menu is already open does nothing, so the menu is never shown twice.
        if (popupMenu?.isShowing == true) return
        // The permission is checked only when the menu is first built, so a later permission
        // change does not alter this cell's menu.
        if (popupMenu == null) {
            popupMenu = PopupMenu().apply {
                addMenuItem("Inspect", "streamline-icon-settings-human@32x32.png") {
                    onSymtomInspect()
                }
                // Show the delete action based on user permission
                if (Session.hasPermission(User.Permission.DeleteAlertEvents)) {
                    addMenuItem("Delete", "streamline-icon-bin@32x32.png") {
                        onSymptomDelete()
                    }
                }
            }
        }
        popupMenu?.show(icon, PopupMenu.HPosition.LEFT)
    }
}
