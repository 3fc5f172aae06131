/*
 * Runs the agent inspector screen. The user types a pattern into an autocomplete combo over sorted
 * agent names and picks a time range from a bar limited to databaseRangeTime. The search then
 * opens a UIInspectorResult window for the matching agent ids. A label shows the size of the
 * shared inspectorKVMetrics set, and two click handlers open panes to view those metrics or add
 * new ones.
 */
package com.gardedor.ws.ui.inspector

import com.gardedor.ws.misc.setupAutoCompleteCombo
import com.gardedor.ws.model.agentsSet
import com.gardedor.ws.model.findAgentsByPattern
import com.gardedor.ws.service.databaseRangeTime
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.UIKVMetricsTree
import com.gardedor.ws.ui.common.UITimeBar
import com.jfoenix.controls.JFXComboBox
import javafx.beans.property.SimpleIntegerProperty
import javafx.collections.FXCollections
import javafx.collections.SetChangeListener
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane

class UIInspector : ViewController("inspector/Inspector") {

    @FXML
    private lateinit var rootPane : StackPane

    @FXML
    private lateinit var timeHolder : HBox

    @FXML
    internal lateinit var agentsPattern : JFXComboBox<String>

    @FXML
    private lateinit var searchButton: Button

    @FXML
    private lateinit var matchedAgents : Label

    @FXML
    private lateinit var kvmetrics : Label

    @FXML
    internal lateinit var wordsSelected: CheckBox

    private val agentsList = FXCollections.observableArrayList<String>()

    internal val timeBar : UITimeBar by lazy {
        UITimeBar().also {
            it.limitTimeRange(databaseRangeTime)
        }
    }

    /**
     * Built on first use. Each item picked in the tree is wrapped as a KVMetric and added to the
     * shared set, which also refreshes the count label through the set listener; the lambda
     * returns false to the tree.
     */
    private val availableMetrics : UIKVMetricsTree by lazy {
        UIKVMetricsTree(rootPane) {
            val kvm = UiKVMetrics.KVMetric(it)
            inspectorKVMetrics.add(kvm)
            false
        }
    }

    override val root: Parent by fxml()

    override fun onShown() {
        // Cleared before refilling so that repeated showings pick up new agents without
        // duplicates.
        agentsList.clear()
        agentsList.addAll(agentsSet().map { it.name }.sorted())
    }

    override fun initialize() {

        timeHolder.children.add(timeBar.root); HBox.setHgrow(timeBar.root, Priority.ALWAYS)
        agentsList.addAll(agentsSet().map { it.name }.sorted())
        // setupAutoCompleteCombo keeps this count updated; it drives both the matched label and
        // the search button's disabled state.
        val matches = SimpleIntegerProperty(0)
        setupAutoCompleteCombo(agentsPattern, agentsList, true, matches, wordsSelected.selectedProperty())

        matches.addListener { _, _, newValue ->
            matchedAgents.text = "$newValue MATCHED AGENTS"
        }

        // With zero matches the search is disabled, so a search only starts when the pattern
        // matches at least one agent.
        searchButton.disableProperty().bind(matches.isEqualTo(0))
        searchButton.onAction = EventHandler {
            val editor = agentsPattern.editor
            val aPattern = editor.text
            // The same inverted checkbox value is passed to both findAgentsByPattern and
            // investigate.
            val agents = findAgentsByPattern(aPattern, !wordsSelected.selectedProperty().get()).map { it.id }.toSet()
            val result = UIInspectorResult(aPattern, agents, timeBar.timeRange)
            // Opening the window and starting the investigation are queued on the JavaFX thread,
            // after this handler returns.
            Platform.runLater {
                result.showWindow()
                result.investigate(!wordsSelected.isSelected)
            }
        }

        // Sets the label once up front, because the listener below fires only on later changes to
        // the set.
        setKVText()

        inspectorKVMetrics.addListener(SetChangeListener{
            setKVText()
        })
    }

    private fun setKVText() {
        kvmetrics.text = "${inspectorKVMetrics.size} KV METRICS"
    }

    @FXML
    fun displayKVMetrics(ev : MouseEvent) {
        // Each click builds a new pane over the current shared set.
        val kvm = UiKVMetrics(rootPane)
        kvm.show(inspectorKVMetrics)
    }

    @FXML
    fun displayAvailableKVMetrics(ev : MouseEvent) {
        availableMetrics.show()
    }
}
