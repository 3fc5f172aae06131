/*
 * Admin screen that lists users in a table sorted by username and filtered by a search field, with
 * a crown icon on admin rows, a per-row Delete menu and a details view opened by double-click.
 * Users are fetched from the service only while the shared `users` list is empty, and rows are
 * added on the FX thread. Because the table shows a FilteredList and SortedList built over
 * `users`, any add or remove on `users` reaches the table. `rootPane` holds either the list
 * (`rootVBox`) or a details view, and `showUsers` switches back to the list.
 */
package com.gardedor.ws.ui.admin

import com.gardedor.ws.Session
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.model.User
import com.gardedor.ws.service
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.common.makeGenericTableCell
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.components.PopupMenu
import com.gardedor.ws.ui.components.SearchField
import java.time.LocalDateTime
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Parent
import javafx.scene.control.ContentDisplay
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Callback

class UiUsers : View("admin/Users") {
    override fun onShown() {
        // The fetch runs only while the list is empty, so reopening the screen does not reload or
        // duplicate rows; if the fetch returns no users, it runs again on the next show.
        if (users.isEmpty()) {
            service.pullAllUsers { responseResult, list ->
                Platform.runLater {
                    // The callback's thread is not guaranteed to be the FX thread, and `users`
                    // backs the table items, so the add is posted with runLater.
                    users.addAll(list)
                }
            }
        }
        // Runs without waiting for the fetch, so the list can appear empty and fill in later.
        showUsers()
    }

    //#region UI
    @FXML lateinit var rootPane: StackPane
    @FXML private lateinit var rootVBox: VBox
    @FXML lateinit var uiUsers: TableView<User>
    @FXML private lateinit var nameCol: TableColumn<User, String>
    @FXML private lateinit var actionsCol: TableColumn<User, String>
    @FXML private lateinit var createCol: TableColumn<User, LocalDateTime>
    @FXML private lateinit var uiSearchBox: HBox

    /**
     * Built on the first `showOptions` call and then reused, which is why it is hidden before each
     * show.
     */
    private val settingsPopup : PopupMenu by lazy {
        PopupMenu(180.0).apply {
            addMenuItem("New User...", "streamline-icon-single-neutral-actions-add@32x32.png") { UiUsersSettingsPopupClosure2x1x1(this@UiUsers).invoke() }
        }
    }

    /**
     * Set when a details view is opened and reset to null by `showUsers`.
     */
    private var currentUserView: UiUserDetails? = null
    //#endregion UI

    //#region DATA
    /** The list of users to show. */
    val users : ObservableList<User> = FXCollections.observableArrayList()
    //#endregion DATA

    override val root : Parent by fxml()

    override fun initialize() {
        // Initialize list.
        val filteredList = FilteredList(users, { true })
        val sortedList = SortedList(filteredList).apply {
            // Plain String.compareTo is case-sensitive, so "Zed" sorts before "adam".
            comparator = Comparator { a, b -> a.username.compareTo(b.username) }
        }
        // The table shows a read-only view, so rows must be changed through `users` and not
        // through `uiUsers.items`.
        uiUsers.items = sortedList

        // Search bar.
        val searchBar = SearchField("Type to Filter Users", UiUsersInitializeSearchBarClosure(filteredList))
        uiSearchBox.children.add(searchBar.root)

        // Table view.
        nameCol.cellValueFactory = PropertyValueFactory("username")
        nameCol.cellFactory = Callback<TableColumn<User, String>, TableCell<User, String>> {
            makeGenericTableCell<User, String> {
                val user = tableRow.item as User
                alignment = Pos.TOP_LEFT
                text = item
                graphic = StackPane().apply { children.add(makeIcon("/img/streamline-icon-vip-crown-queen-1@32x32.png" )) }
                // Bound rather than set, so the crown shows or hides as the user's isAdmin value
                // changes.
                graphic.visibleProperty().bind(user.isAdmin)
            }
        }

        createCol.cellValueFactory = PropertyValueFactory("createDate")
        createCol.cellFactory = Callback<TableColumn<User, LocalDateTime>, TableCell<User, LocalDateTime>> {
            makeGenericTableCell<User, LocalDateTime> {
                alignment = Pos.TOP_LEFT
                val date = item
                text = date.toTimeDateString()
            }
        }

        // Username is used only so the cell has a value to render; the cell shows just its menu
        // graphic.
        actionsCol.cellValueFactory = PropertyValueFactory("username")
        actionsCol.cellFactory = Callback<TableColumn<User, String>, TableCell<User, String>> {
            makeGenericTableCell<User, String> {
                val user = tableRow.item as User
                alignment = Pos.TOP_CENTER
                contentDisplay = ContentDisplay.GRAPHIC_ONLY
                val actionsHb = StackPane().apply {
                    setOnMouseClicked {
                        // A new menu is built on each click, so the Delete state reflects the
                        // current session user.
                        val p = PopupMenu().apply {
                            // Delete is disabled on the signed-in user's own row, so that user
                            // cannot delete their own account.
                            addMenuItem("Delete", "streamline-icon-bin@32x32.png") { deleteUser(user) }.apply { isDisable = user.username == Session.userName.get() }
                        }
                        p.show(this, PopupMenu.HPosition.LEFT)
                    }
                    cursor = Cursor.HAND
                    children.add(makeIcon("/img/navigation-menu-vertical@32x2.png", size = 24))
                }
                graphic = actionsHb
            }
        }

        // Add double click handler to show user details.
        uiUsers.setOnMouseClicked { ev ->
            if (ev.clickCount == 2) {
                // A double-click with no row selected does nothing.
                val user = uiUsers.selectionModel.selectedItem ?: return@setOnMouseClicked
                Platform.runLater {
                    // The details view gets a closure built from this screen and replaces the
                    // whole content of `rootPane`.
                    UiUserDetails(user, UiUsersInitializeUserDetailsClosure5x1x1(this)).apply userDetails@{
                        currentUserView = this
                        VBox.setVgrow(this.root, Priority.ALWAYS)
                        this@UiUsers.rootPane.children.apply {
                            clear()
                            add(this@userDetails.root)
                        }
                    }
                }
            }
        }
    }

    fun showUsers() {
        Platform.runLater {
            currentUserView = null
            // Clearing first leaves `rootVBox` as the only child, whichever view was showing
            // before.
            rootPane.children.apply {
                clear()
                add(rootVBox)
            }
        }
    }

    fun deleteUser(user: User) {
        UiAlert(rootPane,
                "Delete user",
                "Are you sure you want to delete \"${user.username}\"?",
                UiAlert.Type.Confirmation,
                closeName = "No").apply {
            // The table changes only when the service reports `deleted` as true; on a false result
            // the list stays as it is.
            addAction("Yes") { service.deleteUser(user) { _, deleted ->
                if (deleted) Platform.runLater {
                    // Selection is cleared before the row is removed, and `showUsers` then returns
                    // to the list even if a details view was open.
                    uiUsers.selectionModel.clearSelection()
                    users.remove(user)
                    showUsers()
                }
            }}
            show()
        }
    }

    @FXML
    fun showOptions(ev: MouseEvent) {
        // This assumes the handler is attached to a StackPane; any other source would fail the
        // cast.
        val hb = ev.source as StackPane
        Platform.runLater {
            // Hiding first means a repeat click moves the popup to the new anchor rather than
            // showing it twice.
            settingsPopup.hide()
            settingsPopup.show(hb, PopupMenu.HPosition.LEFT)
        }
    }
}
