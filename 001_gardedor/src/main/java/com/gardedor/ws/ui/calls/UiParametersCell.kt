/*
 * Shows one key/value parameter as a JavaFX cell loaded from FXML, with a popup of actions for
 * that value. initialize fills the injected labels; each click on the actions icon then builds a
 * new menu whose items run the callbacks passed to the constructor.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.extensions.copyToClipboard
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.PopupMenu
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

class UiParametersCell(val key: String, val value: String?, private val onSearchSimilar: () -> Unit, private val groupBy: (() -> Unit)? = null, private val graphExecutions: () -> Unit) :
        View("calls/ParametersCell") {
    override val root: Parent by fxml()

    @FXML
    private lateinit var keyLabel: Label
    @FXML
    private lateinit var valueLabel: Label
    @FXML
    private lateinit var actionsBox: VBox

    override fun initialize() {
        keyLabel.text = key
        valueLabel.text = value
        if ("EXCEPTION" == key)
            keyLabel.textFill = Color.RED

        // Hiding the actions icon for EXCEPTION rows or a null value keeps the menu from being
        // offered for them.
        actionsBox.isVisible = !(key.equals("EXCEPTION")) && (value != null)
    }

    @FXML
    fun showActions(ev: MouseEvent) {
        // The handler must be attached to a StackPane, or this cast throws; the menu is anchored
        // to that icon.
        val icon = ev.source as StackPane
        val menu = PopupMenu(230.0)
        // Copies the label's current text; if that text is null, nothing happens.
        menu.addMenuItem("Copy", "streamline-icon-copy-paste@32x32.png") { valueLabel.text?.apply { this.copyToClipboard() } }
        menu.addMenuItem("Search Similar...", "streamline-icon-database-search@32x32.png") { onSearchSimilar() }
        // The Group by entry is added only when a groupBy callback was supplied.
        groupBy?.let { onGroupBy -> menu.addMenuItem("Group by...", "streamline-icon-hierarchy-4@64x64.png") { onGroupBy() } }
        menu.addMenuItem("Executions Graph...", "streamline-icon-analytics-board-graph-line@32x32.png") { graphExecutions() }

        menu.show(icon, PopupMenu.HPosition.LEFT)
    }
}
