/*
 * Gathers hot-method call counts from every attached agent, sums them per class, per method and
 * per class.method, and shows them in a dialog table whose selected rows can be turned into
 * exclusion rules. collectAction clears the shared maps m, c and cm and asks the service for each
 * agent's counts. Each reply is stored on its agent and populateData runs on the FX thread, adding
 * that agent's counts to the maps and rebuilding three sorted row lists. The groupBy combo picks
 * which list the table shows. A double-click or getRulesToExclude turns the selected rows into
 * rules through excludeSelectedRules.
 */
package com.gardedor.ws.ui.profiles.instrumentation

import com.gardedor.common.rules.Rule
import com.gardedor.ws.i18Bundle
import com.gardedor.ws.extensions.toSI
import com.gardedor.ws.model.HotMethodsResult
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.service
import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.UiAlert
import com.gardedor.ws.ui.common.copyEvent
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.profiles.RuleExtension
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.application.Platform
import javafx.collections.ObservableList
import javafx.collections.ObservableSet
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.SelectionMode
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.Tooltip
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.layout.StackPane
import javafx.util.Callback

/**
 * attachedAgents supplies the agents to query, parentStackPane hosts and sizes the dialog, and
 * onAddRule receives a null rule plus the exclusion rules built from a double-clicked selection.
 */
class UiHotMethods(
    private val attachedAgents: ObservableSet<WSAgent>,
    private val parentStackPane: StackPane,
    private val onAddRule: (Rule?, List<Rule>) -> Unit
) : View(location = "configurations/HotMethods") {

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
    private lateinit var table: TableView<HotMethod>
    @FXML
    private lateinit var infoLabel: Label
    @FXML
    private lateinit var acceptButton: JFXButton
    override val root: Parent by fxml()

    //key:method, value: <passedCalls, totalCalls>
    private val m = mutableMapOf<String, Pair<Long, Long>>()
    //key:class, value: <passedCalls, totalCalls>
    private val c = mutableMapOf<String, Pair<Long, Long>>()
    //key:class.method, value: <passedCalls, totalCalls>
    private val cm = mutableMapOf<String, Pair<Long, Long>>()
    /**
     * Row lists rebuilt from m, c and cm by populateData, each sorted by calls descending; the
     * table shows one of them at a time.
     */
    private val methods = mutableListOf<HotMethod>()
    private val classes = mutableListOf<HotMethod>()
    private val classesAndMethods = mutableListOf<HotMethod>()
    /**
     * Set only by getRulesToExclude when nothing is selected, and reset at the start of each of
     * its calls.
     */
    private var errorMessage: String? = null

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER
        // The dialog tracks 70% of the parent's width and its height minus 200, so a 900 px tall
        // parent gives a 700 px layout.
        layout.prefWidthProperty().bind(parentStackPane.widthProperty().multiply(0.7))
        layout.prefHeightProperty().bind(parentStackPane.heightProperty().subtract(200))
        // PropertyValueFactory resolves by property name, so "dropped" reads
        // HotMethod.getDropped() and "calls" reads the calls property.
        col0.cellValueFactory = PropertyValueFactory<HotMethod, String>("identifier")
        col1.cellValueFactory = PropertyValueFactory<HotMethod, Double>("dropped")
        col2.cellValueFactory = PropertyValueFactory<HotMethod, Long>("calls")
        table.selectionModel.selectionMode = SelectionMode.MULTIPLE
        table.placeholder = EmptyPane("NO METHODS", "Click the Collect button to retrieve hot methods from attached agents.").root
        col0.style = "-fx-font-family: 'Roboto Mono';"
        col1.style = "-fx-alignment: CENTER-RIGHT;"
        col2.style = "-fx-alignment: CENTER-RIGHT;"
        // On any key release the selected identifiers are joined with a newline after each one,
        // and copyEvent gets both the event and the text.
        table.setOnKeyReleased { event ->
            val selectedItems = table.selectionModel.selectedItems ?: return@setOnKeyReleased
            val sb = StringBuffer()
            selectedItems.forEach {
                sb.append(it.identifier).append("\n")
            }

            copyEvent(event, sb.toString())
        }
        // The calls column shows the count in SI form via toSI, with the exact number in a
        // tooltip.
        col2.cellFactory = Callback {
            object : TableCell<HotMethod, Long>() {
                override fun updateItem(item: Long?, empty: Boolean) {
                    super.updateItem(item, empty)
                    if (empty || item == null) {
                        text = null
                        tooltip = null
                    } else {
                        text = item.toSI()
                        tooltip = Tooltip(item.toString())
                    }
                }
            }
        }
        // The dropped percentage is shown with one decimal, so 12.345 becomes "12.3 %".
        col1.cellFactory = Callback {
            object : TableCell<HotMethod, Double>() {
                override fun updateItem(item: Double?, empty: Boolean) {
                    super.updateItem(item, empty)
                    if (empty || item == null) {
                        text = null
                    } else {
                        text = "%.1f %%".format(item)
                    }
                }
            }
        }
        // selectFirst runs before the listener is added, so the first CLASS selection does not
        // fire it; populateData reads the current selection itself.
        groupBy.items.addAll(GroupBy.values())
        groupBy.selectionModel.selectFirst()
        // Switching the grouping only swaps in the precomputed list, without recomputing anything.
        // The header is "SYMBOL" in every branch.
        groupBy.selectionModel.selectedItemProperty().addListener { _, _, newVal ->
            table.items.clear()
            col0.text = when (newVal) {
                GroupBy.CLASS -> {
                    table.items.addAll(classes)
                    "SYMBOL"
                }
                GroupBy.METHOD -> {
                    table.items.addAll(methods)
                    "SYMBOL"
                }
                GroupBy.CLASS_METHOD -> {
                    table.items.addAll(classesAndMethods)
                    "SYMBOL"
                }
                else -> {
                    throw NoWhenBranchMatchedException()
                }
            }
        }
        // A double-click sends the rules built from the selection to onAddRule with a null rule.
        // In CLASS_METHOD grouping that list is empty.
        table.setOnMouseClicked {
            if (2 == it.clickCount) {
                val selectedItems = table.selectionModel.selectedItems ?: return@setOnMouseClicked
                val rules = excludeSelectedRules(selectedItems)
                onAddRule(null, rules)
            }
        }
        acceptButton.setOnAction {
            dialog.close()
        }
    }

    /**
     * Called once per agent reply. The maps are cleared only by collectAction, so every agent's
     * counts since the last collect are summed, and all three lists are rebuilt from the full maps
     * each time.
     */
    private fun populateData(a: WSAgent) {
        var agentCalls: Long = 0
        var agentPassedCalls: Long = 0
        val np = Pair(0L, 0L)
        a.hotMethods.forEach { (k, calls) ->
            // symbol format: class<US>method<US>signature
            val splitted = k.split("""\u001F""".toRegex()).dropLastWhile { it.isEmpty() }
            if (splitted.size < 3) {
                severe("Invalid symbol: $k")
                return@forEach
            }
            val clazz = splitted[0]
            val method = splitted[1]
            val signature = splitted[2]
            val clazzMethod = "$clazz.$method"
            agentPassedCalls += calls.first
            agentCalls += calls.second
            // Pairs hold (passed, total), and a missing key starts from (0, 0). Two agents each
            // reporting (8, 10) for bar leave m["bar"] at (16, 20).
            var p = m[method] ?: np
            m[method] = Pair(p.first + calls.first, p.second + calls.second)
            p = c[clazz] ?: np
            c[clazz] = Pair(p.first + calls.first, p.second + calls.second)
            p = cm[clazzMethod] ?: np
            cm[clazzMethod] = Pair(p.first + calls.first, p.second + calls.second)
        }
        methods.clear()
        classes.clear()
        classesAndMethods.clear()
        m.keys.forEach {
            val p = m[it] ?: np
            // HotMethod takes total first and passed second, the reverse of the pair order.
            var hm = HotMethod(it, p.second, p.first)
            methods.add(hm)
        }
        c.keys.forEach {
            val p = c[it] ?: np
            var hm = HotMethod(it, p.second, p.first)
            classes.add(hm)
        }
        cm.keys.forEach {
            val p = cm[it] ?: np
            var hm = HotMethod(it, p.second, p.first)
            classesAndMethods.add(hm)
        }
        // Orders by calls descending and breaks ties by identifier ascending, so Foo(50) precedes
        // Bar(20), and Bar(20) precedes Baz(20).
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
        // Shows the list that matches the grouping selected now.
        val lToShow = when(groupBy.selectionModel.selectedItem){
            GroupBy.CLASS -> classes
            GroupBy.METHOD -> methods
            GroupBy.CLASS_METHOD -> classesAndMethods
            else -> emptyList()
        }
        table.items.addAll(lToShow)
        // Controls are disabled, and the info text set, only when all three lists are empty.
        val emptySet = classes.isEmpty() && methods.isEmpty() && classesAndMethods.isEmpty()
        table.isDisable = emptySet
        groupBy.isDisable = emptySet
        if (emptySet) {
            infoLabel.text = i18Bundle.getString("hm.info.2")
        }
    }

    @FXML
    fun collectAction() {
        // With no agents an error is shown and nothing is cleared.
        if(attachedAgents.isEmpty()){
            showError(parentStackPane,"Collect Hot Methods","Unable to collect Hot Methods. There are no attached agents to this profile.")
            return
        }
        methods.clear()
        classes.clear()
        classesAndMethods.clear()
        m.clear()
        c.clear()
        cm.clear()
        // Each agent's stored counts are cleared before its pull. A null result leaves that agent
        // empty. The synchronized block serializes the replies' writes to the agent maps, while
        // populateData itself is queued to the FX thread.
        attachedAgents.forEach { agent ->
            agent.clearHotMethods()
            service.pullHotMethods(agent.connectionId) { result: HotMethodsResult? ->
                if (result != null) {
                    synchronized(this) {
                        agent.hotMethods.clear()
                        agent.hotMethods.putAll(result.result)
                        Platform.runLater { populateData(agent) }
                    }
                }
            }
        }
    }

    /**
     * Returns null and sets errorMessage when nothing is selected. Otherwise it returns the rules,
     * which can be empty in CLASS_METHOD grouping.
     */
    fun getRulesToExclude(): MutableList<Rule>? {
        errorMessage = null
        val selectedHM = table.selectionModel.selectedItems
        if(selectedHM.isNullOrEmpty()){
            errorMessage = "No rules have been selected."
            return null
        }
        return excludeSelectedRules(selectedHM)
    }

    private fun excludeSelectedRules(selected: ObservableList<HotMethod>): MutableList<Rule> {
        val selectedRules = ArrayList<Rule>()
        selected.forEach { hm ->
            val rule = when(groupBy.selectionModel.selectedItem){
                GroupBy.CLASS -> Rule.createClassNameExclusionRule(hm.identifier)
                GroupBy.METHOD -> Rule.createMethodNameExclusionRule(hm.identifier)
                else -> null
            } ?: return@forEach
            // Each rule gets a RuleExtension wrapping itself as its userObject.
            rule.userObject = RuleExtension(rule)
            selectedRules.add(rule)
        }
        return selectedRules
    }

    @FXML
    fun resetAction(){
        // Only after "Reset" is confirmed are the lists and table emptied, every agent's stored
        // counts cleared and hot-method collection enabled again on each agent.
        val alert = UiAlert(parentStackPane,"Reset Hot Methods","This operation will recollect hot methods on all the attached agents.",UiAlert.Type.Confirmation)
        alert.addAction("Reset"){
            methods.clear()
            classes.clear()
            classesAndMethods.clear()
            table.items.clear()
            attachedAgents.forEach {
                it.clearHotMethods()
                service.enableHotMethods(it.connectionId, true)
            }
        }
        alert.show()
    }

    /**
     * Clears only the selection; the rows stay.
     */
    fun clear(){
        table.selectionModel.clearSelection()
    }

    fun show() {
        // Queued with runLater so the dialog is shown on the FX thread whichever thread calls
        // show.
        Platform.runLater {
            dialog.show(parentStackPane)
        }
    }

    /**
     * The title is what the combo box displays, through toString.
     */
    enum class GroupBy(val title: String) {
        CLASS("class"),
        METHOD("method"),
        CLASS_METHOD("class & method");

        override fun toString() = title
    }

    /**
     * calls is the total count and passed the count that passed. Equality and hash use identifier
     * alone, so any two rows with the same identifier are equal.
     */
    open class HotMethod(val identifier: String, var calls: Long, private val passed: Long) {

        /**
         * The dropped share is (calls - passed) as a percentage of calls, so 200 calls with 150
         * passed gives 25.0. Zero calls returns 0.0 instead of dividing by zero.
         */
        fun getDropped(): Double {
            return if (calls == 0L) {
                0.0
            } else {
                (calls - passed) * 100.0 / calls
            }
        }

        override fun equals(other: Any?): Boolean {
            if(other == null){
                return false
            }
            if(this === other){
                return true
            }
            if(other !is HotMethod){
                return false
            }
            return identifier == other.identifier
        }

        override fun hashCode(): Int {
            return identifier.hashCode()
        }

    }

}
