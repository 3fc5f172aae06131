/*
 * Searches stored key-value metrics for a set of agents and swaps the search form for a graph of
 * the result. initialize wires up the time bar, the agent auto-complete combo and the search
 * button, and onShown reloads agent names and destroys any open graph. Pressing search calls
 * drawGraph, which builds a UIMetricsGraphBox from the agent pattern, the metric key and the time
 * bar's range, and puts it in rootVBox in place of searchBox. The graph box's callback, or the
 * next onShown, brings the form back.
 */
package com.gardedor.ws.ui.kv

import com.gardedor.api.AgentId
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.misc.setupAutoCompleteCombo
import com.gardedor.ws.model.agentsSet
import com.gardedor.ws.service.databaseRangeTime
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.UIKVMetricsTree
import com.gardedor.ws.ui.common.UITimeBar
import com.gardedor.ws.ui.inspector.inspectorKVMetrics
import com.gardedor.ws.ui.inspector.UiKVMetrics
import com.jfoenix.controls.JFXComboBox
import javafx.application.Platform
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.value.ChangeListener
import javafx.collections.FXCollections
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.Parent

class UIMetricsSearch : ViewController("kv/MetricsSearch") {
    @FXML
    lateinit var rootPane: StackPane
    @FXML
    private lateinit var timeHolder: HBox
    @FXML
    private lateinit var rootVBox: VBox
    @FXML
    private lateinit var searchBox: VBox
    @FXML
    private lateinit var agentsPattern : JFXComboBox<String>
    @FXML
    private lateinit var searchButton: Button
    @FXML
    private lateinit var matchedAgents: Label
    @FXML
    lateinit var metric: TextField
    @FXML
    private lateinit var wordsSelected: CheckBox


    /**
     * The same map is handed to every graph box this view creates, so it lasts across searches.
     */
    private val colorMap = LinkedHashMap<AgentId, Color>()

    private val agentsList = FXCollections.observableArrayList<String>()
    /**
     * Null while the search form is showing.
     */
    private var currentGraphBox: UIMetricsGraphBox? = null

    internal val timeBar: UITimeBar by lazy {
        val tb = UITimeBar()
        tb.limitTimeRange(databaseRangeTime)
        tb
    }

    // Picking a key from the tree puts it into the metric field with '/' as separator
    private val availableMetrics : UIKVMetricsTree by lazy {
        UIKVMetricsTree(rootPane) { it ->
            metric.text = it.replace(Regex("\\u001F"), "/")
            true
        }
    }

    override val root: Parent by fxml()

    /**
     * The list is cleared first because initialize has already filled it, so names are not
     * duplicated.
     */
    override fun onShown() {
        agentsList.clear()
        agentsList += agentsSet().map { it.name }.sorted()

        currentGraphBox?.onDestroy()
        currentGraphBox = null

        rootVBox.children.clear()
        rootVBox.children += searchBox
    }


    override fun initialize() {
        timeHolder.children.add(timeBar.root.also { HBox.setHgrow(it, Priority.ALWAYS) })

        agentsList += agentsSet().map { it.name }.sorted()
        val matches = SimpleIntegerProperty(0)

        // The label and the search button below both react to the count in matches.
        setupAutoCompleteCombo(agentsPattern, agentsList, true, matches, wordsSelected.selectedProperty())
        matches.addListener(ChangeListener { _, _, v ->
            matchedAgents.text = "$v MATCHED AGENTS"
        })

        // Search stays disabled while no agent matches or the metric field is empty.
        searchButton.disableProperty().bind(
            matches.isEqualTo(0).or(
                metric.textProperty().isEmpty
            )
        )

        searchButton.onAction = EventHandler {
            Platform.runLater {
                drawGraph(timeBar.timeRange)
            }
        }
    }

    fun drawGraph(timeRange: TimeRange) {
        val aPattern = agentsPattern.editor.text.trim()
        // This reverses the tree callback, so "a/b" becomes "a" + 0x1F + "b".
        val fullKey = metric.text.replace('/', 0x1F.toChar())
        // This callback puts the search form back and forgets the graph box.
        val gr1 = UIMetricsGraphBox(aPattern, fullKey, timeRange, colorMap) {
            rootVBox.children.clear()
            rootVBox.children += searchBox
            currentGraphBox = null
        }
        rootVBox.children.clear()
        rootVBox.children += gr1.root
        VBox.setVgrow(gr1.root, Priority.ALWAYS)
        // onShown runs only after the graph's root is in the scene.
        gr1.onShown()

        currentGraphBox = gr1
    }


    @FXML
    fun displayKVMetrics(ev: MouseEvent) {
        // Each click builds a new UiKVMetrics over rootPane.
        val kvm = UiKVMetrics(rootPane)
        kvm.show(inspectorKVMetrics)
    }

    @FXML
    fun displayAvailableKVMetrics(ev: MouseEvent) {
        availableMetrics.show()
    }
}
