/*
 * Shows package patterns gathered from a configuration's attached agents in a dialog, and turns
 * the chosen ones into class-name instrumentation rules. collect() asks managerService for
 * packages, fills the shared colls set on the FX thread and shows it in list. The filter field
 * rebuilds list from colls on each edit. importSelected, importAll and a double click all go
 * through importPackages, which drops rules the draft already has and calls onSelected only when
 * some remain.
 */
package com.gardedor.ws.ui.configurations.instrumentation

import com.gardedor.core.protocol.rules.Rule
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
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.control.TextField
import javafx.scene.input.MouseEvent
import javafx.scene.layout.StackPane

class UIIPackages(
    private val rootStackPane: StackPane,
    private val configuration: SuperConfiguration,
    private val onSelected: (List<Rule>) -> Unit
) : ViewController("configurations/ImportPackages") {
    override val root: Parent by fxml()

    @FXML
    lateinit var list: ListView<String>

    @FXML
    private lateinit var entryFilter: TextField

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var acceptButton: JFXButton

    @FXML
    lateinit var packagesLabel: Label

    @FXML
    private lateinit var layout: JFXDialogLayout

    /**
     * Holds every collected pattern, unfiltered; list shows only the part that matches the filter
     * text.
     */
    val colls = mutableSetOf<String>()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.TOP
        list.selectionModel.selectionMode = SelectionMode.MULTIPLE
        layout.prefWidthProperty().bind(rootStackPane.widthProperty().multiply(0.7))
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().multiply(0.8))

        // Joins the selected rows with a newline after each, so "a.*" and "b.*" give "a.*\nb.*\n",
        // and hands the text to copyEvent.
        list.setOnKeyReleased {
            val selectedItems = list.selectionModel.selectedItems
                ?.fold(StringBuffer()) { sb, i -> sb.append(i).append("\n") }
                ?.toString() ?: return@setOnKeyReleased
            copyEvent(it, selectedItems)
        }

        entryFilter.textProperty().addListener { _, _, newValue ->
            list.items.clear()
            // An empty filter restores all of colls; otherwise the match is a case-insensitive
            // substring, so "Foo" matches "com.foo.*".
            if (newValue.isNullOrEmpty()) {
                list.items.addAll(colls)
            } else {
                colls.filter { it.toLowerCase().contains(newValue.toLowerCase()) }.forEach { list.items.add(it) }
            }
        }

        acceptButton.setOnAction { dialog.close() }
    }

    fun importSelected() {
        val selectedItems = list.selectionModel.selectedItems
        selectedItems?.let { importPackages(it) }
    }

    fun importAll() {

        // Takes the visible items, so an active filter limits what is imported.
        importPackages(list.items)
    }

    private fun importPackages(selectedPackages: List<String>) {
        // Draft rules are skipped through contains, so Rule equality decides what counts as a
        // duplicate.
        val candidateRules = selectedPackages.map { Rule(it, false, Rule.TYPE.CLASS_NAME) }
        candidateRules
            .filter { !configuration.draft.instrumentationRules.contains(it) }
            .takeIf { it.isNotEmpty() }
            ?.let { rules -> onSelected(rules) }
    }

    @FXML
    fun collect() {
        colls.clear()
        list.items.clear()
        packagesLabel.text = "Packages [${colls.size}]"
        managerService.pullAgentsPackages(configuration.attachedAgents.map { it.id }.toMutableSet()) { _, pkgs ->
            val ps = pkgs.split(";").toMutableList()
            ps.sort()
            // Each callback adds to colls on the FX thread, and the set removes repeats;
            // toSortedSet then refills list in sorted order with the current count.
            Platform.runLater {
                synchronized(colls) {
                    ps.forEach { colls.add("$it.*") }
                    val ss = colls.toSortedSet()
                    list.items.clear()
                    list.items.addAll(ss)
                    packagesLabel.text = "PACKAGES [${ss.size}]"
                }
            }
        }
    }

    fun listClicked(ev: MouseEvent) {
        // Only a double click imports, and only the single selected item.
        if (ev.clickCount == 2) {
            list.selectionModel.selectedItem
                ?.let { importPackages(listOf(it)) }
        }
    }


    fun show() {
        Platform.runLater { dialog.show(rootStackPane) }
    }
}
