/*
 * Shows one online application as a cell with its name, its recent event count, the time since its
 * last update and an alert icon. initialize binds each label's text, style or visibility to the
 * app's observable properties, so the cell redraws by itself whenever those properties change.
 * Clicking the actions icon opens a popup menu that is built on the first click only. Opening the
 * symptom log from the menu or from showAlertLog runs the callback and then clears the alert flag,
 * which hides the icon.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.Session
import com.gardedor.ws.extensions.toTimeAgo
import com.gardedor.ws.model.User
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.PopupMenu
import java.text.NumberFormat
import javafx.beans.binding.Bindings.createStringBinding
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

  override val root: Parent by fxml()

  @FXML private lateinit var alertIcon: StackPane
  @FXML private lateinit var appName: Label
  @FXML private lateinit var uiEventsCount: Label
  @FXML private lateinit var uiUpdatedAgo: Label

  private var popupMenu: PopupMenu? = null

  override fun initialize() {
    appName.text = app.application.name
    // Uses the default locale's integer format, so 12345 may show as "12,345".
    uiEventsCount.textProperty().bind(createStringBinding({
      NumberFormat.getIntegerInstance().format(app.recentEventsCount.value)
    }, app.recentEventsCount))
    uiEventsCount.styleProperty().bind(createStringBinding({
      when {
        // Any positive count gives orange text, while zero or a negative count stays grey.
        app.recentEventsCount.value > 0 -> "-fx-text-fill: #FA6400;"
        else -> "-fx-text-fill: grey;"
      }
    }, app.recentEventsCount))

    alertIcon.visibleProperty().bind(app.isAlertNotificationVisible)

    appName.styleProperty().bind(createStringBinding({
      when {
        app.isOnBoard.value -> "-fx-text-fill: #6236FF;"
        else -> "-fx-text-fill: grey;"
      }
    }, app.isOnBoard))

    uiUpdatedAgo.textProperty().bind(createStringBinding({
      "- " + app.updatedAgo.value.toTimeAgo()
    }, app.updatedAgo))
  }

  @FXML
  fun showActions(ev: MouseEvent) {
    val icon = ev.source as StackPane

    // A click while the menu is open is ignored, so the menu is never shown twice at once.
    if (popupMenu?.isShowing == true) return

    // The menu is built once and reused on later clicks
    if (popupMenu == null) {
      popupMenu = PopupMenu().apply {
        addMenuItem("Symptom Log...", "streamline-icon-paragraph-normal@32x32.png") {
          onShowAlertLog()
          app.isAlertNotificationVisible.value = false
        }
        // The permission is checked only when the menu is built, so a later change to it does not
        // add or remove the Settings item.
        if (Session.hasPermission(User.Permission.EditOnlineAlerts)) {
          addMenuItem("Settings...", "streamline-icon-cog@32x32.png") {
            onShowLevelSettings()
          }
        }
      }
    }

    popupMenu?.show(icon, PopupMenu.HPosition.LEFT)
  }

  @FXML
  fun showAlertLog(ev: MouseEvent) {
    onShowAlertLog()
    // Clearing the flag hides alertIcon through the visibility binding set in initialize.
    app.isAlertNotificationVisible.value = false
  }
}
