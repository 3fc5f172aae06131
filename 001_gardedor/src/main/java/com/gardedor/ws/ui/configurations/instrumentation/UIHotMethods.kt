/*
 * Shows, in a dialog, how many calls agents report per method symbol and what share of them was
 * dropped, grouped by class, by method, by class and method, or per agent. collectAction clears
 * the shared state and asks each connected agent for its hot methods. populateData adds one
 * agent's report to running per-key totals kept as (passed, calls) pairs, then rebuilds the sorted
 * lists and refills the table for the current grouping. Selected class or method rows can be
 * turned into rules for the onAddRule callback or read back through getRulesToExclude.
 */
package com.gardedor.ws.ui.configurations.instrumentation

import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.i18Bundle
import com.gardedor.ws.managerService
import com.gardedor.ws.misc.copyEvent
import com.gardedor.ws.service.severe
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.common.showInfo
import com.gardedor.ws.ui.configurations.RuleExtension
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.application.Platform
import javafx.collections.ObservableList
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.SelectionMode
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.layout.StackPane

/**
 * The FXML fields below are injected from "configurations/HotMethods" and are read from initialize
 * onwards, so none of them may be touched before the view is loaded.
 */
class UIHotMethods(
    private val attachedAgents: ObservableList<WSAgent>,
    private val parentStackPane: StackPane,
    private val onAddRule: (Rule?, List<Rule>) -> Boolean
) : ViewController("configurations/HotMethods") {

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    private lateinit var layout: JFXDialogLayout

    @FXML
    private lateinit var groupBy: ComboBox<GroupBy>

    @FXML
    private lateinit var col0: TableColumn<HotMethod, String>

    @FXML
    private lateinit var col1: TableColumn<HotMethod, Double>

    @FXML
    private lateinit var col2: TableColumn<HotMethod, Long>

    @FXML
    private lateinit var col3: TableColumn<HotMethod, Long>

    @FXML
    private lateinit var col4: TableColumn<HotMethod, Int>

    @FXML
    private lateinit var collectionTimeCol : TableColumn<HotMethod, Long>

    @FXML
    private lateinit var table: TableView<HotMethod>

    @FXML
    private lateinit var infoLabel: Label

    @FXML
    private lateinit var acceptButton: JFXButton

    /**
     * toString returns the title, so the combo box shows the short label rather than the constant
     * name.
     */
    enum class GroupBy(val title: String) {
        CLASS("class"),
        METHOD("method"),
        CLASS_METHOD("class & method"),
        AGENT("agent");

        override fun toString(): String {
            return title
        }
    }

    /**
     * Per-agent row: calls and passed add up over reports, while cycles and collectionTime hold
     * the latest report's values.
     */
    class HotAgent(identifier: String, calls: Long, passed: Long, var totalCalls: Long, var cycles : Int = 0, var collectionTime : Long = 0L) : HotMethod(identifier, calls, passed)

    open class HotMethod(val identifier: String, var calls: Long, private var passed: Long) {
        /**
         * Percentage of calls that did not pass. For example, passed 25 of calls 100 gives (1 -
         * 0.25) * 100 = 75.0; zero calls gives 0.0 rather than dividing by zero.
         */
        val dropped: Double get() {
            return if (0L == calls) 0.0
            else (1 - passed.toDouble() / calls) * 100
        }

        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (this !== other) return false
            return identifier == other.identifier
        }

        override fun hashCode(): Int {
            return identifier.hashCode()
        }
    }

    // per symbol: (passed calls, calls)
    private val methodStats = LinkedHashMap<String, Pair<Long, Long>>()
    /**
     * Keyed by class name, with the same (passed, calls) layout as methodStats.
     */
    private val classStats = LinkedHashMap<String, Pair<Long, Long>>()
    /**
     * Keyed by "class.method", so overloads with different signatures fall into one row.
     */
    private val classMethodStats = LinkedHashMap<String, Pair<Long, Long>>()
    /**
     * Keyed by agent id; its values are what the AGENT grouping shows.
     */
    private val hmAgents = LinkedHashMap<Long, HotAgent>()
    // per agent: accumulated passed calls
    private val hmAgentsPassed = LinkedHashMap<Long, Long>()
    /**
     * These lists are rebuilt and sorted from the stats maps on each populateData call; the
     * group-by listener copies them into the table.
     */
    private val methods = ArrayList<HotMethod>()
    private val classes = ArrayList<HotMethod>()
    private val classesAndMethods =  ArrayList<HotMethod>()

    override fun initialize(){
        dialog.setTransitionType(JFXDialog.DialogTransition.TOP)
        // The dialog follows the stack pane's size: a 1000 px wide pane gives a 700 px wide
        // layout, and the height is the pane's height minus 200.
        layout.prefWidthProperty().bind(parentStackPane.widthProperty().multiply(0.7))
        layout.prefHeightProperty().bind(parentStackPane.heightProperty().subtract(200))
        col0.setCellValueFactory(PropertyValueFactory("identifier"))
        col1.setCellValueFactory(PropertyValueFactory("dropped"))
        col2.setCellValueFactory(PropertyValueFactory("calls"))
        col3.setCellValueFactory(PropertyValueFactory("totalCalls"))
        col4.setCellValueFactory(PropertyValueFactory("cycles"))
        collectionTimeCol.setCellValueFactory(PropertyValueFactory("collectionTime"))
        table.selectionModel.setSelectionMode(SelectionMode.MULTIPLE)
        col1.style = "-fx-alignment: CENTER-RIGHT;"
        col2.style = "-fx-alignment: CENTER-RIGHT;"
        col3.style = "-fx-alignment: CENTER-RIGHT;"
        col4.style = "-fx-alignment: CENTER-RIGHT;"
        // On key release, the identifiers of all selected rows, one per line, are handed to
        // copyEvent.
        table.setOnKeyReleased { event ->
            val selectedItems = table.selectionModel.selectedItems ?: return@setOnKeyReleased
            copyEvent(event, selectedItems.fold(StringBuffer()) { acc, hm -> acc.append(hm.identifier).append("\n") }.toString())
        }
        collectionTimeCol.cellFactory = UIHotMethodsInitializeClosure2
        col2.cellFactory = UIHotMethodsInitializeClosure3
        col1.cellFactory = UIHotMethodsInitializeClosure4

        // The first value, CLASS, starts selected, so the agent-only columns begin hidden; col3 is
        // hidden here and the listener never shows it again.
        groupBy.items.addAll(GroupBy.values())
        groupBy.selectionModel.selectFirst()
        col3.isVisible = false
        col4.isVisible = false
        collectionTimeCol.isVisible = false

        // Switching grouping swaps the table contents for the matching prebuilt list and shows the
        // cycles and collection-time columns only for AGENT.
        groupBy.selectionModel.selectedItemProperty().addListener { _, _, newVal ->
            col4.isVisible = (GroupBy.AGENT == newVal)
            collectionTimeCol.isVisible = (GroupBy.AGENT == newVal)
            col0.text = if (GroupBy.AGENT == newVal) {
                table.items.clear()
                table.items.addAll(hmAgents.values)
                "AGENT"
            } else {
                when (newVal) {
                    GroupBy.CLASS_METHOD -> {
                        table.items.clear()
                        table.items.addAll(classesAndMethods)
                    }
                    GroupBy.CLASS -> {
                        table.items.clear()
                        table.items.addAll(classes)
                    }
                    GroupBy.METHOD -> {
                        table.items.clear()
                        table.items.addAll(methods)
                    }
                    else -> {}
                }
                "SYMBOL"
            }
        }

        // A double-click sends the selected rows, turned into rules, to onAddRule with no single
        // rule. The list is empty unless the grouping is CLASS or METHOD.
        table.setOnMouseClicked { event ->
            if (2 == event.clickCount) {
                val selectedItems = table.selectionModel.selectedItems ?: return@setOnMouseClicked
                onAddRule(null, excludeSelectedRules(selectedItems))
            }
        }

        acceptButton.setOnAction { dialog.close() }
    }

    /**
     * Adds one agent's report to the running totals, so reports from several agents or several
     * pulls add up. For example, foo at 3 of 10 passed plus foo at 1 of 5 passed gives 4 of 15,
     * which is 73.3 % dropped.
     */
    internal fun populateData(a: WSAgent, collectionTime : Long, cyclesLeft : Int) {
        var agentCalls = 0L
        var agentPassedCalls = 0L
        val np = Pair(0L, 0L)
        a.hotMethods.forEach { (k, calls) ->
            // a symbol holds class, method and signature
            val splitted = k.split("\\u001F".toRegex()).dropLastWhile { it.isEmpty() }
            // A symbol with fewer than three parts is logged and skipped, so it counts toward
            // neither the agent totals nor any group.
            if (splitted.size < 3) {
                severe("Invalid symbol: " + k)
                return@forEach
            }
            val clazz = splitted[0]
            val method = splitted[1]
            val signature = splitted[2]
            val clazzMethod = "$clazz.$method"
            // Each value pair is (passed, calls); the agent totals add up every valid symbol.
            agentPassedCalls += calls.first
            agentCalls += calls.second
            // A key not seen before starts from (0, 0).
            var p = methodStats[method] ?: np
            methodStats[method] = Pair(p.first + calls.first, p.second + calls.second)
            p = classStats[clazz] ?: np
            classStats[clazz] = Pair(p.first + calls.first, p.second + calls.second)
            p = classMethodStats[clazzMethod] ?: np
            classMethodStats[clazzMethod] = Pair(p.first + calls.first, p.second + calls.second)

        }

        // The first report for an agent creates its row with the agent's name and total-call
        // count. Later reports replace the row with one carrying the summed calls and passed
        // counts, keeping the first identifier and totalCalls.
        var ha = hmAgents[a.id]
        if (null == ha) {
            ha = HotAgent(a.name, agentCalls, agentPassedCalls, a.hotMethodsTotalCalls)
            hmAgents[a.id] = ha
            hmAgentsPassed[a.id] = agentPassedCalls
        } else {
            // Passed counts are kept in hmAgentsPassed because HotMethod keeps passed private, so
            // the old row cannot give it back.
            val passed = (hmAgentsPassed[a.id] ?: 0L) + agentPassedCalls
            hmAgentsPassed[a.id] = passed
            ha = HotAgent(ha.identifier, ha.calls + agentCalls, passed, ha.totalCalls)
            hmAgents[a.id] = ha
        }
        // These are set after the row is built, so they always reflect the latest report.
        ha.collectionTime = collectionTime
        ha.cycles = cyclesLeft

        // The lists are rebuilt in full from the maps each time, so they hold every key seen since
        // the maps were last cleared.
        methods.clear()
        classes.clear()
        classesAndMethods.clear()
        methodStats.keys.forEach {
            val p = methodStats[it] ?: np
            methods.add(HotMethod(it, p.second, p.first))
        }
        classStats.keys.forEach {
            val p = classStats[it] ?: np
            classes.add(HotMethod(it, p.second, p.first))
        }
        classMethodStats.keys.forEach {
            val p = classMethodStats[it] ?: np
            classesAndMethods.add(HotMethod(it, p.second, p.first))
        }

        // Sorts by calls, highest first, with ties broken by identifier in ascending order. For
        // example, 10 calls comes before 5, and two rows with 5 calls each appear as "a" then "b".
        val comparator = Comparator<HotMethod> { o1, o2 ->
            if (o2.calls > o1.calls) {
                1
            } else if (o2.calls < o1.calls) {
                -1
            } else {
                o1.identifier.compareTo(o2.identifier)
            }
        }
        classes.sortWith(comparator)
        methods.sortWith(comparator)
        classesAndMethods.sortWith(comparator)

        table.items.clear()
        // With no grouping selected, the table is left empty.
        val l : Collection<HotMethod> = when (groupBy.selectionModel.selectedItem) {
            GroupBy.CLASS_METHOD -> classesAndMethods
            GroupBy.CLASS -> classes
            GroupBy.METHOD -> methods
            GroupBy.AGENT -> hmAgents.values
            else -> ArrayList()
        }

        table.items.addAll(l)

        // When no symbol has been aggregated, the grouping and table are disabled and the info
        // text is shown instead.
        val emptySet = classes.isEmpty() && methods.isEmpty() && classesAndMethods.isEmpty()
        table.isDisable = emptySet
        groupBy.isDisable = emptySet

        if (emptySet) {
            infoLabel.text = i18Bundle.getString("hm.info.2")
        }

    }

    @FXML
    fun collectAction() {
        // Nothing is cleared or requested when no agents are attached.
        if (attachedAgents.isEmpty()) {
            showInfo(parentStackPane, "Collect Hot Methods",
                "Unable to collect Hot Methods. There are no attached agents to this profile. You must attach them first.")
            return
        }

        val candidates = ArrayList<Long>()
        // candidates is filled by passing the attached agents through the two closure objects; if
        // it stays empty, the user is told no agent is connected.
        attachedAgents.stream().filter(UIHotMethodsCollectActionClosure).forEach(UIHotMethodsCollectActionClosure2(candidates))

        if (candidates.isEmpty()) {
            showInfo(parentStackPane, "Collect Hot Methods", "Unable to collect Hot Methods. None of the attached agents is connected.")
            return
        }

        // The lists, the per-agent rows and the stats maps are cleared before new requests go out,
        // so new reports start from zero instead of adding to the previous collection.
        methods.clear()
        classes.clear()
        classesAndMethods.clear()
        hmAgents.clear()
        methodStats.clear()
        classStats.clear()
        classMethodStats.clear()
        // Each connected agent has its hot methods cleared before the pull. The callback is given
        // that agent and this controller.
        for (a in attachedAgents.filter { it.isConnectedToManager.get() }) {
            a.clearHotMethods()
            managerService.pullHotMethods(a.id, UIHotMethodsCollectActionInlinedForEachLambda1(a, this))
        }
    }

    /**
     * Set by getRulesToExclude when nothing is selected, and reset to null at the start of each
     * call.
     */
    private var errorMessage: String? = null

    override val root: Parent by fxml()

    /**
     * Returns null, with errorMessage set, only when nothing is selected. A selection under
     * CLASS_METHOD or AGENT gives an empty list instead.
     */
    fun getRulesToExclude(): List<Rule>? {
        errorMessage = null
        val selectedHM = table.selectionModel.selectedItems
        if (selectedHM != null && selectedHM.isNotEmpty()) {
            return excludeSelectedRules(selectedHM)
        }
        errorMessage = "No rules have been selected."
        return null
    }

    /**
     * Only the METHOD and CLASS groupings produce rules, of type METHOD_NAME or CLASS_NAME, each
     * with a RuleExtension as its userObject. Other groupings add nothing.
     */
    private fun excludeSelectedRules(selected : ObservableList<HotMethod>): List<Rule> {
        val selectedRules = ArrayList<Rule>()
        selected.forEach { hm ->
            val rule = when (groupBy.selectionModel.selectedItem) {
                GroupBy.METHOD -> Rule(hm.identifier, true, Rule.TYPE.METHOD_NAME)
                GroupBy.CLASS -> Rule(hm.identifier, true, Rule.TYPE.CLASS_NAME)
                else -> null
            }?.apply { this.userObject = RuleExtension(this) }
            rule?.let { selectedRules.add(it) }
        }
        return selectedRules
    }

    @FXML
    fun resetAction() {
        val alert = UiAlert(parentStackPane, "Reset Hot Methods", "This operation will recollect hot methods on all the attached agents.", UiAlert.Type.Confirmation)
        // The reset runs only if the user confirms. It clears the lists, agent rows and table, but
        // the stats maps keep their totals.
        alert.addAction("Reset") {
            methods.clear()
            classes.clear()
            classesAndMethods.clear()
            hmAgents.clear()
            table.items.clear()
            // For each connected agent, the hot methods are cleared and
            // managerService.enableHotMethods is called with true.
            for (a in attachedAgents.filter { it.isConnectedToManager.get() }) {
                a.clearHotMethods()
                managerService.enableHotMethods(a.id, true)
            }
        }
        alert.show()
    }

    fun clear() {
        table.selectionModel.clearSelection()
    }

    fun show() {
        // Showing is posted with Platform.runLater, so show can be called from any thread while
        // the dialog opens on the JavaFX application thread.
        Platform.runLater {
            dialog.show(parentStackPane)
        }
    }

}
