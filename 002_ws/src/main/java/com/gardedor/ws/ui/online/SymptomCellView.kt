/*
 * Shows one fault as a cell labelled with its formatted time. A click on the cell's action icon
 * opens a popup menu whose Inspect and Delete items call the callbacks passed in, so the owner of
 * the cell handles the actions. Delete is offered only to users with the DeleteAlertEvents
 * permission.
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

class SymptomCellView(val symptom: Fault, private val onSymptomDelete: () -> Unit, private val onSymtomInspect: () -> Unit) : View("online/SymptomCell") {

    @FXML
    private lateinit var title: Label

    override val root: Parent by fxml()

    override fun initialize() {
        title.text = symptom.time.toTimeDateString()
    }

    /**
     * The menu is built on the first click and reused after that. The permission is checked only
     * once, when the menu is built.
     */
    private var popupMenu: PopupMenu? = null

    @FXML
    fun showActions(ev: MouseEvent) {
        // The handler must be attached to a StackPane, because the event source is cast to one to
        // anchor the menu.
        val icon = ev.source as StackPane

        // A click while the menu is already showing is ignored.
        if (popupMenu?.isShowing == true) {
            return
        }

        if (popupMenu == null) {
            val menu = PopupMenu()
            menu.addMenuItem("Inspect", "streamline-icon-settings-human@32x32.png") {
                onSymtomInspect()
            }

            if (Session.hasPermission(User.Permission.DeleteAlertEvents)) {
                menu.addMenuItem("Delete", "streamline-icon-bin@32x32.png") {
                    onSymptomDelete()
                }
            }

            popupMenu = menu
        }

        popupMenu?.show(icon, PopupMenu.HPosition.LEFT)
    }
}
