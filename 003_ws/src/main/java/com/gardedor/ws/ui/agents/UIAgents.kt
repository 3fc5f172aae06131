/*
 * Runs the agents screen: agents live in an observable list whose extractor reports configuration
 * and database changes, a filtered view of it feeds the ListView, and agentCell builds each row.
 * Selecting a row swaps the detail area to a fresh UIAgentDetails on the application thread.
 * onShown reloads and sorts the list from agentsSet, and addNewAgent appends and re-sorts.
 */
package com.gardedor.ws.ui.agents

import com.gardedor.api.AgentId
import com.gardedor.ws.misc.toImageView
import com.gardedor.ws.model.SuperConfiguration
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.model.agentsSet
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.EmptyPane
import com.jfoenix.controls.JFXColorPicker

import java.util.Comparator

import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.collections.FXCollections
import javafx.collections.transformation.FilteredList
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.OverrunStyle
import javafx.scene.control.TextField
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.util.Duration

class UIAgents: ViewController("Agents") {

    @FXML
    internal lateinit var searchInput:TextField

    @FXML
    private lateinit var list:ListView<WSAgent>

    @FXML
    lateinit var agentView: VBox

    private val emptyView = EmptyPane(title = "NO AGENT SELECTED", description = "Click an agent on the list to see its details.")
    /**
     * Details controller on display; its onViewClosed runs before it is replaced.
     */
    private var currentAgentView: UIAgentDetails? = null

    /**
     * AgentObservables as extractor makes in-place agent changes emit update events, so the
     * affected cells are redrawn.
     */
    private val agents = FXCollections.observableArrayList(AgentObservables)

    override val root: Parent by fxml()

    @Suppress("unused")
    override fun initialize() {
        agentView.children.add(emptyView.root)

        val filteredList = FilteredList(agents, UIAgentsInitializeFilteredListClosure)

        val searchDelay = PauseTransition(Duration.millis(300.0))
        searchInput.textProperty().addListener(UIAgentsInitializeClosure(this, searchDelay, filteredList))
        searchInput.focusedProperty().addListener(UIAgentsInitializeClosure2(this))

        list.items = filteredList
        list.cellFactory = UIAgentsInitializeInlinedWithLambda1(this, filteredList) // item rendering
        // Null selections, such as the one from clearSelection in onShown, are ignored, so the
        // previous details stay visible.
        list.selectionModel.selectedItemProperty().addListener(object: ChangeListener<WSAgent> {
            override fun changed(observable: ObservableValue<out WSAgent>, oldValue: WSAgent?, newValue: WSAgent?) {
                newValue?.also {
                    displayAgentDetails(it)
                }
            }
        })
    }

    /**
     * Returns an icon template for the given agent.
     */
    private fun agentIcon(a: WSAgent): ImageView {
        // JVM agents get the Java icon and all other types the bird icon; the bound style switches
        // the fill between green and grey whenever isConnectedToManager changes.
        return when (a.agent.id.type) {
            AgentId.AgentType.JVM_AGENT -> Image("/img/java_006BB3.png").toImageView(24)
            else -> Image("/img/bird_006BB3.png").toImageView(24)
        }
        .also {
            it.styleProperty().bind(
                    Bindings.`when`(a.isConnectedToManager)
                            .then("-fx-fill: -gardedor-green;")
                            .otherwise("-fx-fill: -gardedor-grey;")
            )
        }
    }

    /**
     * Connected agents use the active configuration, others the stored one; a missing
     * configuration, label property or label value all yield "none".
     */
    private fun configurationLabel(a: WSAgent): String {
        (if (a.isConnectedToManager.get()) a.activeConfigurationProp.get() as SuperConfiguration? else a.configuration)?.also { cfg ->
            cfg.label?.get()?.let { return it }
        }
        return "none"
    }

    /**
     * Agent cell template.
     */
    internal fun agentCell(a: WSAgent):Parent {
        @Suppress
        val lblStyle = "-fx-font-size: 12px; -fx-padding: 0 0 0 24; -fx-text-fill: -fx-text-inner-color"
        val vbox = VBox().apply {
            spacing = 6.0
        }

        val headerLabel = Label(a.name).apply {
            textOverrun = OverrunStyle.CENTER_ELLIPSIS
            style = "-fx-font-size: 16px;-fx-text-fill: -fx-text-inner-color"
            graphic = agentIcon(a)
        }

        // The text is a snapshot, not a binding; it changes only when the cell is rebuilt after an
        // extractor update.
        val configurationLabel = Label(configurationLabel(a)).apply {
            textOverrun = OverrunStyle.CENTER_ELLIPSIS
            style = lblStyle
            graphic = Image("/img/conf-settings@32.png").toImageView(24)
        }

        val databaseLabel = Label(a.reportedDatabase.get()).apply {
            style = lblStyle
            graphic = Image("/img/database@32.png").toImageView(24)
        }

        val colorPicker = JFXColorPicker().apply {
            styleClass.addAll("button", "gardedor-picker")
            value = a.defaultColor.get()

            // Starts at the agent's default color; picking a color is handled by a
            // UIAgentsAgentCellInlinedApplyLambda1 built for this agent.
            onAction = UIAgentsAgentCellInlinedApplyLambda1(a)
        }

        vbox.children.addAll(headerLabel, configurationLabel, databaseLabel)

        val mainBox = HBox().apply {
            alignment = Pos.CENTER_LEFT
            children.addAll(vbox, colorPicker)
        }
        HBox.setHgrow(vbox, Priority.ALWAYS)

        return mainBox
    }

    /**
     * Runs later on the application thread: clears the area, placeholder included, closes the
     * previous controller, and adds the new controller's root only after its setup has run.
     */
    private fun displayAgentDetails(a: WSAgent) {
        Platform.runLater {
            agentView.children.clear()
            currentAgentView?.onViewClosed()

            val agentDetailsController = UIAgentDetails(a) // controller

            agentDetailsController.setup()
            currentAgentView = agentDetailsController

            agentView.children.add(agentDetailsController.root)
        }
    }

    /**
     * Clears the list and selection at once, then refills from agentsSet and sorts by the
     * UIAgentsOnShownClosure1x1 key on a later application-thread turn.
     */
    override fun onShown() {
        agents.clear()
        list.selectionModel.clearSelection()

        Platform.runLater {
            agents.addAll(agentsSet())
            FXCollections.sort(agents, Comparator.comparing(UIAgentsOnShownClosure1x1))
        }
    }

    /**
     * No duplicate check is made, so adding an agent already listed shows it twice; the whole list
     * is re-sorted after each add.
     */
    fun addNewAgent(a: WSAgent) {
        agents.add(a)
        FXCollections.sort(agents, Comparator.comparing(UIAgentsAddNewAgentClosure))
    }
}
