/*
 * Shows a dialog listing MBean object names from the configuration's attached agents, lets the
 * user filter, select and copy them, and passes the chosen names to onSelected. colls holds the
 * full sorted set, and list.items shows the filtered view of it. set or reset fills colls, the
 * filter listener rebuilds the visible items from colls, and show opens the dialog over
 * rootStackPane. The import methods read the visible items or the current selection.
 */
package com.gardedor.ws.ui.configurations.jmx

import com.gardedor.ws.managerService
import com.gardedor.ws.misc.copyEvent
import com.gardedor.ws.model.SuperConfiguration
import com.gardedor.ws.ui.ViewController
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.control.TextField
import javafx.scene.input.MouseEvent
import javafx.scene.layout.StackPane
import java.util.Locale

class UIImportMBeans(val configuration: SuperConfiguration
                     , val onSelected: (List<String>) -> Unit
                     , private val rootStackPane: StackPane)
    : ViewController("configurations/ImportMBeans")
{
    @FXML lateinit var list: ListView<String>
    @FXML private lateinit var entryFilter: TextField
    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var acceptButton: JFXButton
    @FXML private lateinit var layout: JFXDialogLayout

    /**
     * Unfiltered master list: filtering never removes from it, so clearing the filter brings back
     * every name.
     */
    val colls: MutableList<String> = mutableListOf()

    override val root by fxml<Parent>()
    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER
        list.selectionModel.selectionMode = SelectionMode.MULTIPLE
        // The dialog size follows the stack pane: a 1000x800 pane gives an 880x600 layout.
        layout.prefWidthProperty().bind(rootStackPane.widthProperty().subtract(120))
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().subtract(200))
        // Each key release copies the selected names to copyEvent, each followed by a newline.
        list.setOnKeyReleased {
            val selectedItems = list.selectionModel.selectedItems
            if(null != selectedItems) {
                val sb = StringBuffer()
                selectedItems.forEach { sb.append(it).append("\n") }
                copyEvent(it,sb.toString())
            }
        }
        entryFilter.textProperty().addListener { _, _, newValue ->
            list.items.clear()
            if(newValue.isNullOrEmpty())
                list.items.addAll(colls)
            else
                colls.filter { it.lowercase(Locale.getDefault()).contains(newValue.lowercase(Locale.getDefault())) }
                    .forEach { list.items.add(it) }
        }
        acceptButton.setOnAction { dialog.close() }
    }
    fun importSelected() {
        list.selectionModel.selectedItems?.let {
            onSelected(it)
        }
    }
    fun importAll() {
        // Passes the visible items, so an active filter limits what gets imported.
        onSelected(list.items)
    }

    fun set(totalONSetm: Set<String>) {
        colls.clear(); colls.addAll(totalONSetm)
        colls.sort()
        list.items.addAll(colls)
    }

    fun reset() {
        colls.clear(); list.items.clear()
        configuration.attachedAgents.stream().forEach { a ->
            a.onames?.clear()
            if(a.isConnectedToManager.get()) {
                // Each connected agent answers separately. The lock on colls merges the answers
                // without duplicates, then the list is rebuilt in sorted order.
                managerService.pullJMX(a) { response ->
                    a.addMBeans(response)
                    synchronized(colls) {
                        response.filter { !colls.contains(it) }.forEach { colls.add(it) }
                        list.items.clear()
                        colls.sort()
                        list.items.addAll(colls)
                    }
                }
            }
        }
    }

    fun listClicked(ev: MouseEvent) {
        if(2 == ev.clickCount) {
            // A double-click with nothing selected does nothing.
            val selectedItem = list.selectionModel.selectedItem ?: return
            onSelected(listOf(selectedItem))
        }
    }

    fun show() {
        // Deferred to the JavaFX thread, so show can be called from other threads.
        Platform.runLater {
            dialog.show(rootStackPane)
        }
    }
}
