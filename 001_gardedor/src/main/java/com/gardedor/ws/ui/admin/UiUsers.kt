/*
 * Admin screen that lists users in a JavaFX table, lets the user filter and sort them, and swaps
 * the table for a details view. Users are fetched once into the observable `users` list. That list
 * is wrapped by a FilteredList, whose predicate the search field drives, and then by a SortedList
 * that the table displays. A double-click replaces rootPane's content with a UiUserDetails view,
 * and showUsers puts rootVBox back. Each row's menu icon opens a Delete item that leads to a
 * confirmation alert.
 */
package com.gardedor.ws.ui.admin

import com.gardedor.ws.Session
import com.gardedor.ws.model.User
import com.gardedor.ws.service
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.common.makeGenericTableCell
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.components.PopupMenu
import com.gardedor.ws.ui.components.SearchField
import java.time.LocalDateTime
import javafx.application.Platform.runLater
import javafx.collections.FXCollections
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Parent
import javafx.scene.control.ContentDisplay
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UiUsers: View("admin/Users") {

	@FXML
	lateinit var rootPane: StackPane

	@FXML
	private lateinit var rootVBox: VBox

	@FXML
	lateinit var uiUsers: TableView<User>

	@FXML
	private lateinit var nameCol: TableColumn<User, String>

	@FXML
	private lateinit var actionsCol: TableColumn<User, String>

	@FXML
	private lateinit var createCol: TableColumn<User, LocalDateTime>

	@FXML
	private lateinit var uiSearchBox: HBox

	/**
	 * Built lazily, so the popup is only created the first time showOptions uses it.
	 */
	private val settingsPopup by lazy {
		val settingsPopup = PopupMenu(180.0)
		settingsPopup.addMenuItem("New User...", "streamline-icon-single-neutral-actions-add@32x32.png", onAction = UiUsersSettingsPopupClosure2x1x1(this))

		settingsPopup
	}

	/**
	 * Holds the details view currently on screen; showUsers resets it to null.
	 */
	private var currentUserView: UiUserDetails? = null

	/**
	 * The table never holds this list directly, only the filtered and sorted views over it, so
	 * adding users here refreshes the table.
	 */
	val users = FXCollections.observableArrayList<User>()

	override val root: Parent by fxml()

	override fun onShown() {
		// Fetching only when empty keeps repeated shows from duplicating rows; if the service
		// returns no users, the fetch repeats on every show.
		if (users.isEmpty()) {
			service.pullAllUsers { _, list: List<User> ->
				runLater {
					users += list
				}
			}
		}

		// Runs on every show, so returning to this screen always lands on the table rather than a
		// details view.
		showUsers()
	}

	override fun initialize() {
		// The predicate is replaced by the search field as the user types
		val filteredList = FilteredList(users) {true}

		val sortedList = SortedList(filteredList)
		// String.compareTo is case-sensitive, so "Zed" sorts before "amy".
		sortedList.comparator = Comparator { a1, a2 ->
			a1.username.compareTo(a2.username)
		}

		uiUsers.items = sortedList

		val searchBar = SearchField(prompt = "Type to Filter Users", onChange = UiUsersInitializeSearchBarClosure(filteredList))
		uiSearchBox.children += searchBar.root

		nameCol.setCellValueFactory(PropertyValueFactory("username"))
		nameCol.setCellFactory {
			makeGenericTableCell {
				val u = tableRow.item as User
				alignment = Pos.TOP_LEFT
				text = item
				graphic = StackPane().apply {
					children += makeIcon("/img/streamline-icon-vip-crown-queen-1@32x32.png")
				}

				// The crown icon is visible only while the row's user has isAdmin set to true.
				graphic.visibleProperty().bind(u.isAdmin)
			}
		}

		createCol.setCellValueFactory(PropertyValueFactory("createDate"))
		createCol.setCellFactory {
			makeGenericTableCell(UiUsersInitializeClosure3x1)
		}

		actionsCol.setCellValueFactory(PropertyValueFactory("username"))
		actionsCol.setCellFactory {
			makeGenericTableCell {
				val u = tableRow.item as User
				alignment = Pos.TOP_CENTER
				contentDisplay = ContentDisplay.GRAPHIC_ONLY

				graphic = StackPane().apply {
					cursor = Cursor.HAND
					children += makeIcon("/img/navigation-menu-vertical@32x2.png", 24)
					setOnMouseClicked {
						val deletePopup = PopupMenu()
						val deleteItem = deletePopup.addMenuItem("Delete", path = "streamline-icon-bin@32x32.png", onAction = UiUsersInitializeClosure4x1x1x1x1x1(this@UiUsers, u))
						// Delete is disabled on the row whose username matches the session's user
						// name.
						deleteItem.isDisable = u.username == Session.userName.get()

						deletePopup.show(this, PopupMenu.HPosition.LEFT)
					}
				}
			}
		}

		uiUsers.setOnMouseClicked { ev ->
			if (ev.clickCount == 2) {
				// Does nothing when no row is selected, for example after a double-click on empty
				// table space.
				val selected = uiUsers.selectionModel.selectedItem ?: return@setOnMouseClicked
				runLater {
					val view = UiUserDetails(selected, UiUsersInitializeUserDetailsClosure5x1x1(this))
					currentUserView = view

					VBox.setVgrow(view.root, Priority.ALWAYS)
					// Clears rootPane and shows only the details view; showUsers reverses this
					// swap.
					rootPane.children.clear()
					rootPane.children += view.root
				}
			}
		}
	}

	internal fun showUsers() {
		runLater {
			currentUserView = null

			rootPane.children.clear()
			rootPane.children += rootVBox
		}
	}

	internal fun deleteUser(user: User) {
		val deleteAlert = UiAlert(
			ownerPane = rootPane,
			title = "Delete user",
			description = "Are you sure you want to delete \"${user.username}\"?",
			type = UiAlert.Type.Confirmation,
			cancelText = "No"
		)

		// The cancel button is labelled "No", and only "Yes" runs the closure built with this user
		// and this view.
		deleteAlert.addAction(text = "Yes", onAction = UiUsersDeleteUserClosure(user, this))
		deleteAlert.show()
	}

	@FXML
	fun showOptions(ev: MouseEvent) {
		// The cast assumes the FXML wires this handler to a StackPane.
		val source = ev.source as StackPane

		runLater {
			// Hiding first means a popup that is already open is closed and shown again next to
			// the clicked source.
			settingsPopup.hide()
			settingsPopup.show(source, PopupMenu.HPosition.LEFT)
		}
	}

}
