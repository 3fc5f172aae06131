/*
 * Shows a dialog that lists MBean object names, sorted and filterable, and passes the names the
 * user picks to the onSelected callback. objectNames holds the full sorted set, while the ListView
 * shows only the names that match the current search text. Names come either from set or from
 * reset, which asks each attached agent asynchronously and merges the replies. show opens the
 * dialog on the JavaFX thread.
 */
package com.gardedor.ws.ui.profiles.jmx

import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.service
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.copyEvent
import com.gardedor.ws.ui.components.SearchField
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane

class UiImportMBeans(
        val profile: SuperProfile,
        val onSelected: (List<String>) -> Unit,
        private val rootStackPane: StackPane
) : View("configurations/ImportMBeans") {
    @FXML
    private lateinit var dialog: JFXDialog
    @FXML
    private lateinit var layout: JFXDialogLayout
    @FXML
    private lateinit var list: ListView<String>
    @FXML
    private lateinit var acceptButton: JFXButton
    @FXML
    private lateinit var searchBox: HBox

    private val objectNames: MutableList<String> = mutableListOf()

    override val root: Parent by fxml()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER
        list.selectionModel.selectionMode = SelectionMode.MULTIPLE
        list.placeholder = EmptyPane("NO MBEANS IMPORTED").root
        // The layout tracks the host pane's size, for example a 1000x800 pane gives an 880x600
        // layout.
        layout.prefWidthProperty().bind(rootStackPane.widthProperty().subtract(120.0))
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().subtract(200.0))
        list.setOnKeyReleased {
            val selected = list.selectionModel.selectedItems ?: return@setOnKeyReleased
            // Each selected name is followed by a newline, so selecting a and b yields "a\nb\n",
            // which is handed to copyEvent with the key event.
            val sb = selected.fold(StringBuffer()) { s, i -> s.append(i).append("\n") }
            copyEvent(it, sb.toString())
        }
        val searchBar = SearchField("Type to Filter") {
            // The visible items are rebuilt from objectNames on every change, keeping names that
            // contain the text ignoring case, and empty text restores them all.
            list.items.clear()
            if (it.isNullOrEmpty())
                list.items.addAll(objectNames)
            else
                objectNames.filter { v -> v.contains(it, true) }.forEach { v -> list.items.add(v) }
        }
        searchBox.children.add(0, searchBar.root)
        HBox.setHgrow(searchBar.root, Priority.ALWAYS)
        acceptButton.setOnAction { dialog.close() }
    }

    @FXML
    fun importSelected() {
        val selected = list.selectionModel.selectedItems ?: return
        onSelected(selected)
    }

    @FXML
    fun importAll() {
        // These are the currently visible items, so after filtering only the matching names are
        // imported.
        val items = list.items
        onSelected(items)
    }

    @FXML
    fun listClicked(ev: MouseEvent) {
        // Only a double click imports, and only the single focused selection.
        if (2 == ev.clickCount) {
            val selected = list.selectionModel.selectedItem ?: return
            onSelected(listOf(selected))
        }
    }

    fun set(totalONSetm: Set<String>) {
        // The backing list is replaced by the given set and sorted alphabetically.
        objectNames.clear()
        objectNames.addAll(totalONSetm)
        objectNames.sort()
        list.items.addAll(objectNames)
    }

    fun reset() {
        objectNames.clear()
        list.items.clear()
        profile.attachedAgents.forEach {
            // Merge each agent's MBean names into the shared list without duplicates
            service.pullJMX(it.connectionId) { res ->
                synchronized(objectNames) {
                    res.filterNot {
                        objectNames.contains(it)
                    }.forEach { objectNames.add(it) }
                    objectNames.sort()
                    // A copy is taken so the UI update reads a fixed list rather than objectNames
                    // while a later merge changes it.
                    val names = objectNames.toList()
                    Platform.runLater { list.items.setAll(names) }
                }
            }
        }
    }

    fun show() {
        // Deferring to the FX thread lets show be called from any thread.
        Platform.runLater { dialog.show(rootStackPane) }
    }
}
