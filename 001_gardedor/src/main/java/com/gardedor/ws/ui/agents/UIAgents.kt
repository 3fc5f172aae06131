/*
 * Shows a searchable list of agents beside a details pane that is replaced whenever a row is
 * selected. The backing list reports an element update when an agent's active configuration or
 * reported database changes. That list is wrapped in a FilteredList, whose predicate is swapped
 * after typing pauses. Each row is built by agentCell. Selecting a row closes the previous details
 * controller and installs a new one. onShown reloads the agents from agentsSet and sorts them by
 * identifier, and addNewAgent appends one agent and re-sorts.
 */
package com.gardedor.ws.ui.agents

import com.gardedor.api.AgentId
import com.gardedor.ws.misc.toImageView
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.model.agentsSet
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.EmptyPane
import com.jfoenix.controls.JFXColorPicker
import java.util.Comparator
import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.beans.Observable
import javafx.beans.binding.Bindings
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.control.ColorPicker
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.OverrunStyle
import javafx.scene.control.TextField
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.util.Callback
import javafx.util.Duration

class UIAgents : ViewController("Agents") {

    @FXML
    private lateinit var searchInput: TextField

    @FXML
    private lateinit var list: ListView<WSAgent>

    @FXML
    lateinit var agentView: VBox

    private val emptyView = EmptyPane("NO AGENT SELECTED", "Click an agent on the list to see its details.")
    private var currentAgentView: UIAgentDetails? = null

    /**
     * The extractor makes a change to either property count as an update of that element, so the
     * ListView re-runs updateItem and rebuilds the row whose labels read those values only once.
     */
    private val agents: ObservableList<WSAgent> = FXCollections.observableArrayList(Callback { u: WSAgent ->
        arrayOf<Observable>(u.activeConfigurationProp, u.reportedDatabase)
    })

    override val root: Parent by fxml()

    override fun initialize() {
        agentView.children.add(emptyView.root)
        // The initial predicate accepts every agent.
        val filteredList = FilteredList<WSAgent>(agents) { _ -> true }
        // Filtering is applied only after typing pauses
        val pause = PauseTransition(Duration(300.0))
        // Each keystroke replaces the finish handler and restarts the same 300 ms timer, so only
        // the text present after a pause becomes the filter; typing "abc" quickly applies a single
        // predicate for "abc". Matching is a case-insensitive substring test on the name, and null
        // or empty text shows all agents.
        searchInput.textProperty().addListener { _, _, newValue ->
            pause.setOnFinished {
                filteredList.setPredicate { u -> if (newValue == null || newValue.isEmpty()) true else u.name.contains(newValue, true) }
            }
            pause.playFromStart()
        }

        searchInput.focusedProperty().addListener { _, _, focused ->
            when (focused) {
                // Deferred to a later pulse so the select-all runs after the focus change has been
                // processed.
                true -> Platform.runLater {
                    searchInput.selectAll()
                }
                else -> {}
            }
        }

        list.items = filteredList
        list.cellFactory = Callback {
            object : ListCell<WSAgent>() {
                override fun updateItem(item: WSAgent?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Cells are reused, so the old graphic is cleared first; empty cells are left
                    // blank.
                    graphic = null
                    if (item != null) {
                        graphic = agentCell(item)
                        contentDisplay = ContentDisplay.GRAPHIC_ONLY
                    }
                }
            }

        }
        list.selectionModel.selectedItemProperty().addListener { _, _, newValue ->
            if (newValue != null) {
                displayAgentDetails(newValue)
            }
        }
    }

    private fun agentIcon(a: WSAgent): ImageView {
        return when (a.agent.type) {
            AgentId.AgentType.JVM_AGENT -> Image("/img/java_006BB3.png").toImageView(24)
            else -> Image("/img/bird_006BB3.png").toImageView(24)
        }.also {
            // The binding switches the icon fill between green and grey as the connection state
            // changes, without rebuilding the cell.
            it.styleProperty().bind(Bindings.`when`(a.isConnectedToManager).then("-fx-fill: -gardedor-green;").otherwise("-fx-fill: -gardedor-grey;"))
        }
    }

    private fun configurationLabel(a: WSAgent): String {
        // While connected, the label uses the configuration the agent reports as active, otherwise
        // the stored one; "none" covers a missing configuration or label.
        val c = when (a.isConnectedToManager.get()) {
            true -> a.activeConfigurationProp.get()
            false -> a.configuration
        }
        return c?.label?.get() ?: "none"
    }

    fun agentCell(a: WSAgent): Parent {
        val css = "-fx-font-size: 12px; -fx-padding: 0 0 0 24; -fx-text-fill: -fx-text-inner-color"
        val box: VBox = VBox().apply { spacing = 6.0 }
        val al = Label(a.name).apply {
            textOverrun = OverrunStyle.CENTER_ELLIPSIS
            style = "-fx-font-size: 16px;-fx-text-fill: -fx-text-inner-color"
            graphic = agentIcon(a)
        }

        val cl = Label(configurationLabel(a)).apply {
            textOverrun = OverrunStyle.CENTER_ELLIPSIS
            style = css
            graphic = Image("/img/conf-settings@32.png").toImageView(24)
        }
        val dl = Label(a.reportedDatabase.get()).apply {
            style = css
            graphic = Image("/img/database@32.png").toImageView(24)
        }
        val colorPicker = JFXColorPicker().apply {
            styleClass.addAll("button", "gardedor-picker")
            value = a.defaultColor.get()
            // The chosen colour is written back to the agent, but the picker is not bound, so it
            // keeps the value it had when the cell was built.
            setOnAction {
                val cp = it.source as ColorPicker
                a.defaultColor.set(cp.value)
            }
        }

        box.children.addAll(al, cl, dl)
        val mainBox = HBox().apply {
            alignment = Pos.CENTER_LEFT
            children.addAll(box, colorPicker)
        }
        // The label column takes the spare width, which pushes the picker to the right edge.
        HBox.setHgrow(box, Priority.ALWAYS)
        return mainBox
    }

    private fun displayAgentDetails(a: WSAgent) {
        Platform.runLater {
            agentView.children.clear()
            // The previous details controller is notified before its replacement is created.
            currentAgentView?.onViewClosed()
            val agentDetailsController = UIAgentDetails(a).also { it.setup() }
            currentAgentView = agentDetailsController
            agentView.children.add(agentDetailsController.root)
        }
    }

    override fun onShown() {
        // The list is emptied right away and refilled on a later pulse, so showing the view again
        // never duplicates entries.
        agents.clear()
        list.selectionModel.clearSelection()
        Platform.runLater {
            agents.addAll(agentsSet())
            FXCollections.sort(agents, Comparator.comparing { u: WSAgent -> u.identifier })
        }
    }

    fun addNewAgent(a: WSAgent) {
        agents.add(a)
        // Re-sorting after each add keeps the same identifier order that onShown produces.
        FXCollections.sort(agents, Comparator.comparing { u: WSAgent -> u.identifier })
    }
}
