/*
 * Shows one online app as a list cell with its name, recent event count, time since last update
 * and an alert icon. Each of these is bound to an observable property on the app, so the cell
 * updates itself as the values change. An icon click opens a popup menu, built once and then
 * reused, that opens the symptom log and, for users with permission, the settings. Opening the
 * log, from the menu or by a direct click, also hides the alert icon.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.Session
import com.gardedor.ws.extensions.toTimeAgo
import com.gardedor.ws.model.User
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.PopupMenu
import java.text.NumberFormat
import javafx.beans.binding.Bindings
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.StackPane

class OnlineAppCellView(
    val app: OnlineApp,
    private val onShowLevelSettings: () -> Unit,
    private val onShowAlertLog: () -> Unit
) : View("online/OnlineAppCell") {
    @FXML
    private lateinit var appName: Label
    @FXML
    private lateinit var uiEventsCount: Label
    @FXML
    private lateinit var uiUpdatedAgo: Label
    @FXML
    private lateinit var alertIcon: StackPane

    private var popupMenu: PopupMenu? = null

    override val root: Parent by fxml()

    override fun initialize() {

        appName.text = app.application.name

        uiEventsCount.textProperty().bind(Bindings.createStringBinding({
            // The integer formatter adds the locale's digit grouping, so 12345 shows as "12,345"
            // in a US locale.
            NumberFormat.getIntegerInstance().format(app.recentEventsCount.get())
        }, app.recentEventsCount))

        uiEventsCount.styleProperty().bind(Bindings.createStringBinding({
            // The count is orange when above zero and grey at zero.
            if (app.recentEventsCount.get() > 0) {
                "-fx-text-fill: #FA6400;"
            } else "-fx-text-fill: grey;"
        }, app.recentEventsCount))

        alertIcon.visibleProperty().bind(app.isAlertNotificationVisible)

        appName.styleProperty().bind(Bindings.createStringBinding({
            if (app.isOnBoard.value) {
                "-fx-text-fill: #6236FF;"
            } else "-fx-text-fill: grey;"
        }, app.isOnBoard))

        uiUpdatedAgo.textProperty().bind(Bindings.createStringBinding({
            "- ${app.updatedAgo.get().toTimeAgo()}"
        }, app.updatedAgo))

    }

    @FXML
    fun showActions(ev: MouseEvent) {
        val icon = ev.source as StackPane
        // A click while the menu is already showing is ignored rather than showing it again.
        if (popupMenu?.isShowing == true) {
            return
        }
        // The permission is checked only here, when the menu is first built.
        if (popupMenu == null) {
            val pm = PopupMenu()
            pm.addMenuItem("Symptom Log...", "streamline-icon-paragraph-normal@32x32.png", action = {
                onShowAlertLog()
                app.isAlertNotificationVisible.set(false)
            })

            if (Session.hasPermission(User.Permission.EditOnlineAlerts)) {
                pm.addMenuItem("Settings...", "streamline-icon-cog@32x32.png", action = {
                    onShowLevelSettings()
                })
            }

            popupMenu = pm
        }
        popupMenu?.show(icon, PopupMenu.HPosition.LEFT)
    }

    @FXML
    fun showAlertLog(ev: MouseEvent) {
        onShowAlertLog()
        app.isAlertNotificationVisible.set(false)
    }

}
