/*
 * Shows the IP-address-to-alias pairs held in Session.nodesAliases in a dialog where the user can
 * filter, add and edit them. One dialog switches between a list mode and an edit mode by swapping
 * uiListBox and uiEditSection inside rootVBoxPane and by adding or removing the accept button,
 * while isViewEdit records the current mode. An edit request stores the chosen pair in
 * selectedNode and fills both entries, and saveAlias checks the input before replacing the pair on
 * the FX thread. Typing in the search box is debounced through one PauseTransition before the
 * FilteredList predicate changes.
 */
package com.gardedor.ws.ui.inspector.net

import com.gardedor.ws.Session
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.UiSimpleListCell
import com.gardedor.ws.ui.components.SearchField
import com.gardedor.ws.ui.components.TextEntry
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Callback
import javafx.util.Duration
import java.util.function.Predicate

class UiPeerAliases (private val rootStackPane: StackPane) : View("inspector/PeerAliases") {

    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var layout: JFXDialogLayout

    @FXML private lateinit var uiEditSection: VBox
    @FXML private lateinit var uiListBox: VBox
    @FXML private lateinit var rootVBoxPane: VBox

    @FXML private lateinit var closeButton: Button
    @FXML private lateinit var acceptButton: Button

    @FXML private lateinit var uiSearchBox: HBox
    @FXML private lateinit var uiAliases: ListView<Pair<String, String>>

    internal val ipAddress = TextEntry("IP ADDRESS")
    internal val uiAlias = TextEntry("ALIAS", info = "Description that will replace the specified IP address.")

    /**
     * Holds the pair being edited, or null when adding; saveAlias compares it by identity so the
     * pair does not count as a duplicate of itself.
     */
    internal var selectedNode : Pair<String, String>? = null
    private val isViewEdit = SimpleBooleanProperty(false)

    override val root by fxml<Parent>()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER

        // The dialog opens in list mode, so the edit section starts detached; both entries go in
        // at index 0, which puts the IP entry above the alias entry.
        rootVBoxPane.children.remove(uiEditSection)
        uiEditSection.children.add(0, uiAlias.ui)
        uiEditSection.children.add(0, ipAddress.ui)

        uiAliases.placeholder = EmptyPane("NO ALIASES FOUND").root
        ipAddress.addEntryStyle("-fx-font-family: 'Roboto Mono';")

        // The accept button appears only in edit mode.
        layout.actions.remove(acceptButton)

        // Debounce filtering while the user is typing
        val pause = PauseTransition(Duration.millis(300.0))
        val filteredList = FilteredList(Session.nodesAliases) { true }
        val sortedList = SortedList(filteredList)
        sortedList.comparator = Comparator<Pair<String, String>> { a1, a2 -> a1.first.compareTo(a2.first) }

        val searchEntry = SearchField("Type to Filter") { newValue ->
            pause.setOnFinished {
                filteredList.predicate = Predicate<Pair<String, String>> { c ->
                    (newValue == null || newValue.isEmpty()) || c.first.contains(newValue, true)
                }
            }
            pause.playFromStart()
        }
        HBox.setHgrow(searchEntry.root, Priority.ALWAYS)
        uiSearchBox.children.add(searchEntry.root)

        uiAliases.items = sortedList

        uiAliases.isFocusTraversable = true
        uiAliases.cellFactory = Callback<ListView<Pair<String, String>>, ListCell<Pair<String, String>>> {
            object : ListCell<Pair<String, String>>() {
                override fun updateItem(item: Pair<String, String>?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Cells are reused, so the graphic is cleared first and empty rows show
                    // nothing left over from an earlier item.
                    graphic = null

                    contentDisplay = ContentDisplay.GRAPHIC_ONLY
                    if (item != null) {
                        graphic = UiSimpleListCell(
                            item.first,
                            item.second,
                            onDelete = UiPeerAliasesInitializeUpdateItemClosure2x1x1x1(item),
                            onEdit = {
                                selectedNode = item
                                convertViewToEdit()
                                ipAddress.setEntry(item.first)
                                uiAlias.setEntry(item.second)
                            }
                        ).root
                    }
                }
            }
        }

        closeButton.setOnAction {
            // In edit mode the button acts as Cancel and returns to the list; in list mode it
            // closes the dialog.
            if(isViewEdit.get()) {
                convertViewToList()
                isViewEdit.set(false)
            }
            else {
                dialog.close()
            }
        }
    }

    private fun convertViewToList() {
        closeButton.text = "Close"
        layout.actions.remove(acceptButton)
        // Clearing the selection and both entries means the next add starts blank.
        selectedNode = null
        ipAddress.clear()
        uiAlias.clear()
        rootVBoxPane.children.remove(uiEditSection)
        rootVBoxPane.children.add(uiListBox)
    }

    internal fun convertViewToEdit() {
        isViewEdit.set(true)
        layout.actions.add(acceptButton)
        closeButton.text = "Cancel"
        rootVBoxPane.children.remove(uiListBox)
        rootVBoxPane.children.add(uiEditSection)
    }

    fun show() {
        Platform.runLater { dialog.show(rootStackPane) }
    }

    @FXML
    fun addNewAlias() {
        // A null selectedNode makes saveAlias treat any existing pair with the same IP as a
        // duplicate.
        selectedNode = null
        convertViewToEdit()
    }

    @FXML
    fun saveAlias() {
        ipAddress.clearError()
        uiAlias.clearError()

        if (ipAddress.entry.isBlank()) {
            ipAddress.displayError("Value is required.")
            return
        }

        if (uiAlias.entry.isBlank()) {
            uiAlias.displayError("Value is required.")
            return
        }

        // Only another pair with the same IP is rejected, so an edit that keeps its IP passes.
        if (Session.nodesAliases.any { it.first == ipAddress.entry && it !== selectedNode }) {
            ipAddress.displayError("Specified address already exists.")
            return
        }

        val newEntry = Pair(ipAddress.entry, uiAlias.entry)
        val oldNode = selectedNode
        Platform.runLater {
            Session.nodesAliases.removeIf { it.first == newEntry.first || it === oldNode }
            Session.nodesAliases.add(newEntry)
        }
        uiAliases.selectionModel.select(newEntry)

        // convertViewToList does not reset the mode flag, so it is cleared here, just as the close
        // handler does.
        isViewEdit.set(false)
        convertViewToList()
    }
}
