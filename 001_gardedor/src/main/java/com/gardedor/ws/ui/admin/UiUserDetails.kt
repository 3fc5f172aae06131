/*
 * Shows one user's details in an admin screen built from an FXML layout: the username, the user's
 * banned applications, and each permission with a granted or not-granted icon. initialize fills
 * the controls from the held user. updateUser sends an edited user to the service, and on success
 * copies its permissions and bans into the held user and rebuilds both sections. A lazily built
 * popup always offers a password change, and offers editing and deletion only when the shown user
 * is not the session user.
 */
package com.gardedor.ws.ui.admin

import com.gardedor.ws.service
import com.gardedor.ws.Session
import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.User
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.BusyView
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.components.PopupMenu

import javafx.application.Platform
import javafx.fxml.FXML
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.image.ImageView
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UiUserDetails(internal val user: User, internal val onUserDelete: (User) -> Unit) : View("admin/UserDetails") {
    @FXML
    internal lateinit var rootPane: StackPane
    @FXML private lateinit var rootVBox: VBox
    @FXML private lateinit var uiTitle: Label
    @FXML private lateinit var permissionsBox: VBox
    @FXML private lateinit var bannedApplications: ListView<Application>
    @FXML private lateinit var adminPermission: Label

    private val busy = BusyView()

    /**
     * Compares usernames with the session's current user; settingsPopup uses this to hide the edit
     * and delete items when admins view themselves.
     */
    private fun isMe(): Boolean = Session.user.get().username == user.username

    override fun initialize() {
        uiTitle.text = user.username
        bannedApplications.selectionModel.selectionMode = SelectionMode.SINGLE
        rebuildBannedApps()
        rebuildPermissionBox()
    }

    private fun rebuildBannedApps() {
        bannedApplications.selectionModel.clearSelection()
        bannedApplications.items.clear()
        // Banned ids that have no entry in APPLICATIONS are silently dropped by mapNotNull, so the
        // list can be shorter than user.bannedApplications.
        bannedApplications.items.addAll(user.bannedApplications.mapNotNull { APPLICATIONS[it] })
    }

    private fun rebuildPermissionBox() {
        permissionsBox.children.clear()
        // ADMIN is skipped here because it has its own label, whose icon is set after the loop.
        User.Permission.values().filterNot { it == User.Permission.ADMIN }.forEach { p ->
            val desc = Label().also {
                it.styleClass.add("description-text")
                it.isWrapText = true
                it.minHeight = 30.0
                it.alignment = Pos.TOP_LEFT
                it.maxHeight = Double.MAX_VALUE
                it.padding = Insets(0.0, 0.0, 0.0, 20.0)
                VBox.setVgrow(it, Priority.ALWAYS)
            }
            val cb = Label(p.shortDescription).also {
                it.style = "-fx-font-size: 16px; -fx-font-family: 'Asap Medium';"
                it.graphic = permissionIndicator(p)
            }

            desc.text = p.description

            val box = VBox().also {
                it.spacing = 3.0
                it.children.addAll(cb, desc)
            }

            permissionsBox.children.add(box)
        }
        adminPermission.graphic = permissionIndicator(User.Permission.ADMIN)
    }

    internal fun updateUser(userToUpdate: User) {
        // The overlay blocks the view until the callback; busy.disable runs whether or not the
        // update succeeded, so a failure leaves the held user unchanged but unblocks the view.
        busy.startBusy(rootPane, rootVBox)
        service.updateUser(userToUpdate) { _, success ->
            Platform.runLater {
                if (success) {
                    // Clearing before copying makes the held user's permissions and bans match
                    // userToUpdate exactly, including removals.
                    user.clearAllPermissions()
                    user.bannedApplications.clear()
                    userToUpdate.allPermissions.forEach{ user.grantPermission(it) }
                    userToUpdate.bannedApplications.forEach{ user.bannedApplications.add(it) }
                    rebuildPermissionBox()
                    rebuildBannedApps()
                }
                busy.disable(rootPane)
            }
        }
    }

    private fun permissionIndicator(p: User.Permission): ImageView =
        if (user.hasPermission(p)) makeIcon("/img/streamline-icon-check-circle-1@32x32.png")
        else makeIcon("/img/streamline-icon-subtract-circle-bold@32x32.png")

    /**
     * Built on first use, so isMe is checked only once; the set of menu items then stays fixed for
     * this view.
     */
    private val settingsPopup by lazy {
        PopupMenu(200.0).also {
            it.addMenuItem("Change Password...", "streamline-icon-password-type@32x32.png", action = UiUserDetailsSettingsPopupClosure2x1x1(this))
            if (!isMe()) {
                it.addMenuItem("Edit Permissions...", "streamline-icon-checklist@32x32.png", action = UiUserDetailsSettingsPopupClosure2x1x2(this))
                it.addMenuItem("Edit Banned Applications...", "streamline-icon-list-stars@32x32.png", action = UiUserDetailsSettingsPopupClosure2x1x3(this))
                it.addMenuItem("Delete", "streamline-icon-bin@32x32.png", action = UiUserDetailsSettingsPopupClosure2x1x4(this))
            }
        }
    }

    override val root: Parent by fxml()

    @FXML fun showOptions(ev: MouseEvent) {
        // Throws ClassCastException if this handler is ever bound to a node that is not a
        // StackPane.
        val source = ev.source as StackPane
        Platform.runLater {
            // Hiding first means a repeated click reopens the popup next to the clicked pane.
            settingsPopup.hide()
            settingsPopup.show(source, PopupMenu.HPosition.LEFT)
        }
    }
}
