/*
 * Drives the explorer screen, where the user picks agents through an autocomplete combo, enters a
 * key/value pattern with a match type and a time, then starts a search. initialize builds the
 * pattern radios, mounts the time bar and wires the combo, its match count and the search button;
 * the click itself goes to UIExplorerInitializeClosure3. onShown resets the screen to the search
 * form and discards any results view. fillForm pre-fills the fields.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.fdbc.database.QueryString
import com.gardedor.ws.misc.maxChars
import com.gardedor.ws.misc.setupAutoCompleteCombo
import com.gardedor.ws.model.agentsSet
import com.gardedor.ws.ui.calls.UIRootCalls
import com.gardedor.ws.ui.common.UITimeBar
import com.jfoenix.controls.JFXComboBox

import java.time.Instant

import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.RadioButton
import javafx.scene.control.TextField
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class UIExplorer : ViewController("Explorer") {
    @FXML
    internal lateinit var rootVBox: VBox
    @FXML
    internal lateinit var searchBox: VBox
    @FXML
    internal lateinit var deepSearch: CheckBox
    @FXML
    private lateinit var timeHolder: HBox
    @FXML
    internal lateinit var agentsPattern: JFXComboBox<String>
    @FXML
    private lateinit var searchButton: Button
    @FXML
    internal lateinit var matchedAgents: Label
    @FXML
    private lateinit var wordsSelected: CheckBox

    @FXML
    private lateinit var ptypeBox: HBox

    @FXML
    internal lateinit var pkey: TextField
    @FXML
    internal lateinit var pval: TextField

    /**
     * Written only by the radio handlers in initialize; starts at CONTAINS to agree with the radio
     * selected there.
     */
    internal var currentPType: ObjectProperty<QueryString.PATTERN> = SimpleObjectProperty(QueryString.PATTERN.CONTAINS)

    /**
     * Holds the agent names the combo offers; both initialize and onShown fill it sorted.
     */
    private val agentsList = FXCollections.observableArrayList<String>()

    /**
     * Built by UIExplorerTimeBarClosure2 on first access, which initialize makes when it mounts
     * the bar.
     */
    internal val timeBar: UITimeBar by lazy(UIExplorerTimeBarClosure2)

    /**
     * The results view shown in place of the search form, or null while the form is shown.
     */
    internal var currentResult: UIRootCalls? = null
    override val root: Parent by fxml()

    /**
     * Clearing first keeps the names from doubling after initialize has filled the list; the old
     * results view gets onDestroy before it is dropped.
     */
    override fun onShown() {
        agentsList.clear()
        agentsList += agentsSet().map { it.name }.sorted()
        currentResult?.onDestroy()
        currentResult = null
        rootVBox.children.clear()
        rootVBox.children += searchBox
    }

    /**
     * The agent is selected through runLater, so it is applied after the current FX event
     * finishes; t is epoch milliseconds for the time bar's base time.
     */
    fun fillForm(agent: String? = null, pk: String? = null, pv: String? = null, t: Long) {
        pkey.text = pk
        pval.text = pv

        if (agent != null) {
            Platform.runLater {
                agentsPattern.selectionModel.select(agent)
            }
        }

        val instant = Instant.ofEpochMilli(t)
        timeBar.setBaseTime(instant)
    }

    override fun initialize() {
        pkey.maxChars(256)
        pval.maxChars(256)

        // Sharing one ToggleGroup lets only one pattern radio be selected at a time.
        val tg = ToggleGroup()
        val radios = QueryString.PATTERN.values().map { p ->
            RadioButton(p.n).apply {
                styleClass.add("description")
                isSelected = p == QueryString.PATTERN.CONTAINS
                toggleGroup = tg
                setOnAction {
                    currentPType.set(p)
                }
            }
        }
        ptypeBox.children.addAll(radios)

        // Deep search needs at least 3 characters in the key or the value
        deepSearch.disableProperty().bind(pkey.textProperty().length().lessThan(3)
                .and(pval.textProperty().length().lessThan(3)))

        timeHolder.children += timeBar.root
        HBox.setHgrow(timeBar.root, Priority.ALWAYS)

        agentsList += agentsSet().map { it.name }.sorted()
        val matches = SimpleIntegerProperty(0)
        setupAutoCompleteCombo(agentsPattern, agentsList, true, matches, wordsSelected.selectedProperty())
        // A count of 4 shows "4 MATCHED AGENTS".
        matches.addListener { _, _, newValue ->
            matchedAgents.text = "$newValue MATCHED AGENTS"
        }
        // Searching stays blocked while no agent matches.
        searchButton.disableProperty().bind(matches.isEqualTo(0))

        searchButton.setOnAction(UIExplorerInitializeClosure3<ActionEvent>(this))
    }
}
