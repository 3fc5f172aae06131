/*
 * Shows a dialog that gathers package names from the agents attached to a profile, lets the user
 * filter and pick them, and turns the chosen names into class-name rules. collect() clears the
 * shared set colls and asks the service for each agent's packages. Each reply is split on
 * semicolons, each name gets ".*" appended, and the result is merged into colls on the FX thread
 * and shown sorted. The search field rebuilds the list from colls. importSelected, importAll and
 * double-clicks all go through importPackages, which passes only rules not already in the profile
 * draft to onSelected.
 */
package com.gardedor.ws.ui.profiles.instrumentation

import com.gardedor.common.rules.Rule
import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.service
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.copyEvent
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.components.SearchField
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane

class UiPackages(
        private val rootStackPane: StackPane,
        private val profile: SuperProfile,
        private val onSelected: (List<Rule>) -> Unit
) : View("configurations/ImportPackages") {

    override val root: Parent by fxml()

    @FXML
    private lateinit var list: ListView<String>

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var acceptButton: JFXButton

    @FXML
    private lateinit var packagesLabel: Label

    @FXML
    private lateinit var uiHeader: HBox

    @FXML
    private lateinit var layout: JFXDialogLayout

    /**
     * Insertion-ordered set of every collected package pattern, so a name reported by several
     * agents appears once; the filter rebuilds the list view from it, so the view may show only a
     * subset.
     */
    private val colls = LinkedHashSet<String>()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER
        list.selectionModel.selectionMode = SelectionMode.MULTIPLE
        list.placeholder = EmptyPane("NO PACKAGES", "Click the Collect button to retrieve packages from attached agents.").root
        // The dialog stays at 70% of the host pane's width and 80% of its height as the pane
        // resizes.
        layout.prefWidthProperty().bind(rootStackPane.widthProperty().multiply(0.7))
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().multiply(0.8))
        // All selected rows are joined with a newline after each; for example "a.*" and "b.*" give
        // "a.*\nb.*\n", which goes to copyEvent with the key event.
        list.setOnKeyReleased { event ->
            val selectedItems = list.selectionModel.selectedItems ?: return@setOnKeyReleased
            val sb = StringBuffer()
            selectedItems.forEach { item -> sb.append(item).append("\n") }
            copyEvent(event, sb.toString())
        }

        // The filter is a case-insensitive substring match, and empty text restores all of colls
        // in insertion order rather than the sorted order collect() shows.
        val searchBar = SearchField("Type to Filter Packages") { text ->
            list.items.clear()
            if (text.isNullOrEmpty()) {
                list.items.addAll(colls)
            } else {
                val query = text.toLowerCase()
                colls.filter { it.toLowerCase().contains(query) }.forEach { list.items.add(it) }
            }
        }

        uiHeader.children.add(0, searchBar.root)

        acceptButton.setOnAction { dialog.close() }
    }

    fun importSelected() {
        val selectedItems = list.selectionModel.selectedItems ?: return
        importPackages(selectedItems)
    }

    fun importAll() {
        // Uses the current list items, so only packages passing the active filter are imported.
        importPackages(list.items)
    }

    private fun importPackages(selectedPackages: List<String>) {
        val candidateRules = selectedPackages.map { Rule.createClassNameRule(it) }.toList()
        // A rule counts as a duplicate by Rule equality with the draft's rules; if every candidate
        // exists, onSelected is not called.
        val newRules = candidateRules.filter { !profile.draft.instrumentationRules.contains(it) }
        if (newRules.isNotEmpty())
            onSelected(newRules)
    }

    @FXML
    fun collect() {
        colls.clear()
        list.items.clear()
        // colls was just cleared, so this always shows "Packages [0]" until a reply arrives.
        packagesLabel.text = "Packages [${colls.size}]"
        if (profile.attachedAgents.isEmpty())
            showError(rootStackPane, "No Agents Attached", "Unable to collect packages. No agent is attached to the profile.")
        else {
            // Each agent answers asynchronously; results are merged on the FX thread
            profile.attachedAgents.forEach { agent ->
                service.pullAgentPackages(agent.connectionId) { pkgs ->
                    run {
                        val packages = pkgs.split(";")
                        Platform.runLater {
                            synchronized(colls) {
                                packages.forEach { p -> colls.add("$p.*") }
                                // After each agent's reply, the view shows the sorted union of all
                                // replies so far, and the label counts that union.
                                val ss = colls.toSortedSet()
                                list.items.clear()
                                list.items.addAll(ss)
                                packagesLabel.text = "Packages [${ss.size}]"
                            }
                        }
                    }
                }
            }
        }
    }

    @FXML
    fun listClicked(ev: MouseEvent) {
        if (ev.clickCount == 2) {
            // A double-click imports only the selectionModel's selectedItem, even when several
            // rows are selected.
            val selectedItem = list.selectionModel.selectedItem ?: return
            importPackages(listOf(selectedItem))
        }
    }

    fun show() {
        Platform.runLater {
            dialog.show(rootStackPane)
        }
    }
}
