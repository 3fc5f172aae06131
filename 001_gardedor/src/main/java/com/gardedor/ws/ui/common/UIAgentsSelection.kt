package com.gardedor.ws.ui.common

import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.model.agentsSet
import com.gardedor.ws.ui.ViewController
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.collections.transformation.FilteredList
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.util.Callback
import java.util.function.Predicate

class UIAgentsSelection(
    private val rootStackPane: StackPane,
    val selectionResult: (result: List<WSAgent>) -> Unit
): ViewController(
    location = "partial/AgentsSelection"
) {

    @FXML
    private lateinit var inputList: ListView<WSAgent>

    @FXML
    private lateinit var availableEntry: TextField

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var layout: JFXDialogLayout

    @FXML
    private lateinit var acceptButton: JFXButton

    @FXML
    private lateinit var cancelButton: JFXButton

    private val agents = FXCollections.observableArrayList<WSAgent>()
    override val root: Parent by fxml()
    private val selectedAgents = mutableListOf<WSAgent>()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.TOP
        inputList.selectionModel.selectionMode = SelectionMode.SINGLE
        layout.prefWidthProperty().bind(rootStackPane.widthProperty().multiply(0.7))
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().multiply(0.8))
        inputList.cellFactory = Callback<ListView<WSAgent>, ListCell<WSAgent>> {
            object : ListCell<WSAgent>() {
                override fun updateItem(item: WSAgent?, empty: Boolean) {
                    super.updateItem(item, empty)
                    if (item == null || empty) {
                        text = null
                        graphic = null
                    } else {
                        val checkbox = CheckBox().apply {
                            selectedProperty().addListener{_, _, nv ->
                                if (nv) {
                                    selectedAgents.add(item)
                                } else {
                                    selectedAgents.remove(item)
                                }
                            }
                        }
                        val title = Label(item.name)
                        graphic = HBox().apply {
                            alignment = Pos.CENTER_LEFT
                            spacing = 3.0
                            children.addAll(checkbox, title)
                        }
                    }
                }
            }
        }
        // case-insensitive filter on the agent identifier, sorted by name
        val sl = FilteredList(agents) { true }.apply {
            availableEntry.textProperty().addListener{_, _, nv ->
                predicate = Predicate {
                    if (nv == null || nv.isEmpty()) true
                    else it.identifier.toLowerCase().contains(nv.toLowerCase())
                }
            }
        }.sorted {  o1, o2 ->  o1.name.compareTo(o2.name)}
        inputList.items = sl
        acceptButton.setOnAction {
            if (selectedAgents.isEmpty()) {
                selectionResult(emptyList())
                return@setOnAction
            }
            selectionResult(selectedAgents)
            agents.clear()
            dialog.close()
        }
        cancelButton.setOnAction {
            agents.clear()
            dialog.close()
        }
    }

    fun show(exclusions: List<WSAgent>? = null) {
        Platform.runLater {
            agents.clear()
            if (exclusions != null && exclusions.isNotEmpty()) {
                agents.addAll(agentsSet().subtract(exclusions))
            } else {
                agents.addAll(agentsSet())
            }
            if (agents.isEmpty()) {
                showInfo(rootStackPane, "Attach agents", "There are no available agents to attach.")
                return@runLater
            }
            dialog.show(rootStackPane)
        }
    }
}
