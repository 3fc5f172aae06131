/*
 * Shows one user's admin details: the username, a row for each non-ADMIN permission with a check
 * or minus icon, the ADMIN indicator and the banned applications. initialize fills these from the
 * held user. The first showOptions call builds a settings popup. It always offers a password
 * change, and when the shown user is not the session user it also offers permission editing,
 * banned-app editing and deletion. Both editors pass an edited user to updateUser, which sends it
 * to the service and, on success, copies it into the held user before rebuilding both lists.
 */
package com.gardedor.ws.ui.admin

import com.gardedor.ws.Session
import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.User
import com.gardedor.ws.model.User.Permission.ADMIN
import com.gardedor.ws.service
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

class UiUserDetails(val user: User,
                    val onUserDelete: (User) -> Unit): View("admin/UserDetails") {
    /**
     * Identity is decided by username alone.
     */
    private fun isMe(): Boolean = Session.user.get().username == user.username

    @FXML lateinit var rootPane: StackPane
    @FXML private lateinit var rootVBox: VBox
    @FXML private lateinit var uiTitle: Label
    @FXML private lateinit var permissionsBox: VBox
    @FXML private lateinit var bannedApplications: ListView<Application>
    @FXML private lateinit var adminPermission: Label

    private val busy = BusyView()

    /**
     * Being lazy, the isMe check runs once, on first access, so the menu's item set is fixed from
     * then on.
     */
    private val settingsPopup by lazy {
        PopupMenu(200.0).apply {
            addMenuItem("Change Password...", "streamline-icon-password-type@32x32.png") {
                with(UiChangePasswordForm(rootPane) {
                    // the result of the password change is ignored
                    service.updateUserPassword(user.username, it) { _: ResponseResult, _: Boolean ->

                    }
                }) {
                    show()
                }
            }
            if (!isMe()) {
                addMenuItem("Edit Permissions...", "streamline-icon-checklist@32x32.png") {
                    with(UiEditPermissions(rootPane, user) { updateUser(it) }) {
                        show()
                    }
                }
                addMenuItem("Edit Banned Applications...", "streamline-icon-list-stars@32x32.png") {
                    with(UiEditBannedApps(rootPane, user) {
                        updateUser(it)
                    }) {
                        show()
                    }
                }
                addMenuItem("Delete", "streamline-icon-bin@32x32.png") { onUserDelete(user) }
            }
        }
    }

    override val root: Parent by fxml()

    override fun initialize() {
        uiTitle.text = user.username
        bannedApplications.selectionModel.selectionMode = SelectionMode.SINGLE
        rebuildBannedApps()
        rebuildPermissionBox()
    }

    /**
     * Selection is cleared before the items are replaced so no stale selected index survives the
     * rebuild.
     */
    private fun rebuildBannedApps() {
        bannedApplications.selectionModel.clearSelection()
        bannedApplications.items.clear()
        // Ids with no entry in APPLICATIONS are dropped; bans [a, b] with only a known give one
        // row.
        bannedApplications.items.addAll(user.bannedApplications.mapNotNull { APPLICATIONS[it] })
    }

    private fun rebuildPermissionBox() {
        permissionsBox.children.clear()
        // ADMIN is skipped here because it has its own label, set at the end of this method.
        User.Permission.values().filter { it != ADMIN }.forEach { p ->
            val desc = Label().apply {
                styleClass.add("description-text")
                isWrapText = true
                minHeight = 30.0
                alignment = Pos.TOP_LEFT
                maxHeight = Double.MAX_VALUE
                padding = Insets(0.0, 0.0, 0.0, 20.0)
            }
            // Lets the description take the spare height inside its row box.
            VBox.setVgrow(desc, Priority.ALWAYS)

            val cb = Label(p.shortDescription).apply {
                style = "-fx-font-size: 16px; -fx-font-family: 'Asap Medium';"
                graphic = permissionIndicator(p)
            }
            desc.text = p.description

            val box = VBox().apply {
                spacing = 3.0
                children.addAll(cb, desc)
            }
            permissionsBox.children.add(box)
        }

        // The ADMIN indicator is refreshed on every rebuild, like the rows above.
        adminPermission.graphic = permissionIndicator(ADMIN)
    }

    /**
     * The busy overlay covers rootVBox until the reply arrives; on failure it is removed and the
     * held user and lists keep their old values.
     */
    internal fun updateUser(userToUpdate: User) {
        busy.startBusy(rootPane, rootVBox)
        service.updateUser(userToUpdate) { _: ResponseResult, success: Boolean ->
            Platform.runLater {
                if (success) {
                    // Clearing first makes this a replacement: anything dropped in the edited copy
                    // is removed here too, not merged.
                    user.clearAllPermissions()
                    user.bannedApplications.clear()
                    userToUpdate.allPermissions.forEach { user.grantPermission(it) }
                    userToUpdate.bannedApplications.forEach { user.bannedApplications.add(it) }
                    rebuildPermissionBox()
                    rebuildBannedApps()
                }
                busy.disable(rootPane)
            }
        }
    }

    /**
     * The icon reflects the held user only at build time, so it changes only when the permission
     * box is rebuilt.
     */
    private fun permissionIndicator(p: User.Permission): ImageView = if (user.hasPermission(p)) {
        makeIcon("/img/streamline-icon-check-circle-1@32x32.png")
    } else {
        makeIcon("/img/streamline-icon-subtract-circle-bold@32x32.png")
    }

    @FXML
    fun showOptions(ev: MouseEvent) {
        // The popup is anchored to the clicked StackPane, on its left.
        val source = ev.source as StackPane
        Platform.runLater {
            with(settingsPopup) {
                // Hiding first closes a popup that is already open before it is shown again at
                // this source.
                hide()
                show(source, PopupMenu.HPosition.LEFT)
            }
        }
    }
}
