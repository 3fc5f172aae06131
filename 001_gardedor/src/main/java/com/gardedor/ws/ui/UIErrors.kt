/*
 * Shows a table of the exceptions that agents reported in a time and duration window, and lets the
 * user open the affected calls or a per-agent occurrence graph for a selected row. retrieveData
 * pulls entries for each agent and adds them to running totals, then renderData merges them into
 * one row per exception class, with child rows for each agent, and removes the busy overlay and
 * blur that initialize put up. The FXML fields must therefore be injected before the pull's
 * callback runs. Child rows are built lazily by ExceptionItem and hold an agent name in
 * exceptionClass, which the selection handlers read back as the agent to query.
 */
package com.gardedor.ws.ui

import com.gardedor.api.AgentId
import com.gardedor.api.fdbc.DurationRange
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.databaseService
import com.gardedor.ws.misc.toImageView
import com.gardedor.ws.model.findAgent
import com.gardedor.ws.ui.calls.UIRootCalls
import com.gardedor.ws.ui.common.GardedorBarChart
import com.gardedor.ws.ui.common.UIBusy
import com.gardedor.ws.ui.common.showError
import com.jfoenix.controls.JFXSpinner
import javafx.application.Platform
import javafx.collections.ObservableList
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.SelectionMode
import javafx.scene.control.SplitPane
import javafx.scene.control.Tooltip
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeTableColumn
import javafx.scene.control.TreeTableView
import javafx.scene.control.cell.TreeItemPropertyValueFactory
import javafx.scene.effect.GaussianBlur
import javafx.scene.image.Image
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/**
 * timeRange and durRange bound every query this view makes; setView receives the node to display,
 * and onViewReady gets the root total, the error total and up to six top rows.
 */
class UIErrors(internal val timeRange: TimeRange,
               private val durRange: DurationRange = DurationRange.UNBOUNDED,
               private val setView: (Node) -> Unit,
               private val onViewReady: (Long, Long, List<ErrorEntry>) -> Unit = UIErrorsClosure) : ViewController("Errors") {

    /**
     * The root row is hidden, so the visible top level is the exception rows; the overlay and blur
     * added here stay until renderData takes them off.
     */
    override fun initialize() {
        table.isShowRoot = false
        table.selectionModel.selectionMode = SelectionMode.SINGLE
        stackPane.children.add(busy.root)
        splitPane.effect = GaussianBlur()
        exceptionCol.cellValueFactory = TreeItemPropertyValueFactory<ErrorEntry, String>("exceptionClass")
        callsCol.cellValueFactory = TreeItemPropertyValueFactory<ErrorEntry, Long>("occurrences")
        rootOccurrencesCol.cellValueFactory = TreeItemPropertyValueFactory<ErrorEntry, Long>("rootOccurrences")
        rootOccurrencesCol.style = "-fx-alignment: CENTER-RIGHT; -fx-padding: 0 6px 0 0;"
        callsCol.style = "-fx-alignment: center-right; -fx-padding: 0 6px 0 0;"
        exceptionCol.style = "-fx-text-overrun: center-ellipsis;"
        callsCol.cellFactory = UIErrorsInitializeClosure
        rootOccurrencesCol.cellFactory = UIErrorsInitializeClosure2
    }

    @FXML
    private lateinit var table: TreeTableView<ErrorEntry>
    @FXML
    private lateinit var exceptionCol: TreeTableColumn<ErrorEntry, String>
    @FXML
    private lateinit var callsCol: TreeTableColumn<ErrorEntry, Long>
    @FXML
    private lateinit var rootOccurrencesCol: TreeTableColumn<ErrorEntry, Long>
    @FXML
    internal lateinit var stackPane: StackPane
    @FXML
    private lateinit var splitPane: SplitPane
    @FXML
    internal lateinit var graphsBox: VBox
    @FXML
    private lateinit var graphsPane: ScrollPane

    /**
     * Both totals add up every entry across all agents in each response passed to retrieveData.
     */
    private var totalRoot = 0L
    private var totalErrors = 0L
    private val busy = UIBusy()
    override val root: Parent by fxml()

    /**
     * Keyed by the agent key from the pull response, which renderData copies into each
     * AgentEntry.agent.
     */
    private val exceptionsMap = mutableMapOf<String, List<ErrorEntry>>()
    /**
     * Holds "exception-agent" keys of the open graphs so a pair is never shown twice; closing a
     * graph removes its key.
     */
    internal val graphs = mutableSetOf<String>()
    internal var rootItem = TreeItem<ErrorEntry>(ErrorEntry("TOTAL"))

    fun retrieveData(agents: Set<Long>) {
        databaseService.pullTopExceptions(agents, timeRange, durRange) { _, resp ->
            resp.forEach { (agt, errors) ->
                exceptionsMap[agt] = errors
                totalErrors += errors.sumOf { it.occurrences }
                totalRoot += errors.sumOf { it.rootOccurrences }
            }
            renderData()
            // at most the first six exceptions are reported
            val errors = rootItem.children.subList(0, (rootItem.children.size).coerceAtMost(6)).map { errorItem -> errorItem.value }
            onViewReady(totalRoot, totalErrors, errors)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    @FXML
    fun onAffectedCalls() {
        val item: TreeItem<ErrorEntry> = table.selectionModel.selectedItem ?: return
        // Only per-agent child rows are leaves, because their entries have no agents; exception
        // rows are ignored.
        if (!item.isLeaf) return
        // For a leaf row, exceptionClass holds the agent name, not an exception class.
        val agentName = item.value.exceptionClass
        affectedCalls(agentName, item.value.idsMap)
    }

    @Suppress("UNUSED_PARAMETER")
    @FXML
    fun onTimeDistribution() {
        val item: TreeItem<ErrorEntry> = table.selectionModel.selectedItem ?: return
        if (!item.isLeaf) return
        val agentName = item.value.exceptionClass
        // The parent of a leaf is the exception row, whose exceptionClass is the real exception
        // name.
        val errorsEntry = item.parent.value
        timeDistribution(agentName, errorsEntry.exceptionClass, item.value.idsMap)
    }

    /**
     * The window defaults to the view's timeRange, but callers may pass other bounds; the agent is
     * looked up as a JVM agent only.
     */
    internal fun affectedCalls(agentName: String, idsMap: Map<String, Int>, tfrom: Long = timeRange.from, tto: Long = timeRange.to) {
        val agent = findAgent(agentName, AgentId.AgentType.JVM_AGENT)
        if (agent === null) {
            showError(stackPane, "Affected calls", "No such agent: $agentName")
        } else {
            val uiRootCalls = UIRootCalls(aPattern = agentName)
            databaseService.pullRootCalls(setOf(agent.id), idsMap, TimeRange(tfrom, tto), null, true, UIErrorsAffectedCallsResClosure1x1(uiRootCalls))
            // The new view is shown right away on the FX thread while the pull fills it through
            // the callback.
            Platform.runLater { setView(uiRootCalls.root) }
        }
    }

    private fun timeDistribution(agentName: String, exception: String, idsMap: Map<String, Int>) {
        val agent = findAgent(agentName, AgentId.AgentType.JVM_AGENT)
        if (agent != null) {
            // Returning here keeps one graph per exception and agent pair until its close button
            // removes the key.
            if (graphs.contains("$exception-$agentName")) return
            val occsGraph = OccurrencesGraph(exception, agentName) {
                graphsBox.children.remove(it)
                graphs.remove("$exception-$agentName")
            }
            // The new card goes first in the box, and the scroll is reset to the top so it is in
            // view while its spinner runs.
            graphsBox.children.add(0, occsGraph.sp)
            graphsPane.vvalue = 0.0
            databaseService.pullExceptionOccurrences(agent, idsMap, timeRange, durRange, UIErrorsTimeDistributionClosure(this, occsGraph, agentName, idsMap, exception))
        } else showError(stackPane, "Agent not found", "No such agent: $agentName")
    }

    /**
     * Rows are merged by exceptionClass with a linear search. If agent A reports an exception
     * class 3 times and agent B reports it 2 times, they become one row with occurrences 5 and two
     * AgentEntry children. The row's idsMap comes from the first agent seen.
     */
    private fun renderData() {
        table.root = rootItem
        val errors = mutableListOf<ErrorEntry>()
        for ((agent, errs) in exceptionsMap) {
            for (err in errs) {
                val item = errors.find { it.exceptionClass == err.exceptionClass }
                        ?: ErrorEntry(err.exceptionClass, idsMap = err.idsMap).also { errors.add(it) }
                item.agents.add(AgentEntry(agent, err.occurrences, err.rootOccurrences, err.idsMap))
                item.occurrences += err.occurrences
                item.rootOccurrences += err.rootOccurrences
            }
        }
        // The comparator only runs when there are at least two rows to order.
        if (errors.size > 1) errors.sortWith(UIErrorsRenderDataInlinedSortByDescendingClosure())
        for (err in errors) {
            rootItem.children.add(ExceptionItem(err))
        }
        // This step and the next undo the loading state set in initialize, so the table becomes
        // usable.
        if (stackPane.children.contains(busy.root)) stackPane.children.remove(busy.root)
        splitPane.effect = null
    }

    /**
     * Clears the merged data and the displayed rows; the totals and open graphs are left as they
     * are.
     */
    fun onDestroy() {
        exceptionsMap.clear()
        rootItem.children.clear()
    }

    /**
     * occurrences and rootOccurrences are vars because renderData adds each agent's counts into
     * the merged row; agents stays empty for per-agent child rows.
     */
    data class ErrorEntry(val exceptionClass: String,
                          val agents: MutableList<AgentEntry> = mutableListOf(),
                          val idsMap: Map<String, Int> = mutableMapOf(),
                          var occurrences: Long = 0L,
                          var rootOccurrences: Long = 0L)

    data class AgentEntry(val agent: String,
                          var occurrences: Long,
                          var rootOccurrences: Long = 0L,
                          val idsMap: Map<String, Int> = mutableMapOf())

    /**
     * A row is a leaf when its entry lists no agents; a null value counts as non-leaf.
     */
    class ExceptionItem(w: ErrorEntry) : TreeItem<ErrorEntry>(w) {
        override fun isLeaf(): Boolean {
            if (value === null) return false
            return value.agents.isEmpty()
        }

        private var hasLoadedChildren = false
        /**
         * Children are built once, on first access, from the entry's agents. Each child gets an
         * empty agents list and so is a leaf. The flag is set before addAll, so a nested
         * getChildren call during the add does not load the list again.
         */
        override fun getChildren(): ObservableList<TreeItem<ErrorEntry>> {
            if (!hasLoadedChildren) {
                val list = mutableListOf<ExceptionItem>()
                if (value.agents.isNotEmpty()) {
                    value.agents.forEach {
                        list.add(ExceptionItem(ErrorEntry(it.agent, idsMap = it.idsMap, occurrences = it.occurrences, rootOccurrences = it.rootOccurrences)))
                    }
                }
                hasLoadedChildren = true
                super.getChildren().addAll(list)
            }
            return super.getChildren()
        }
    }

    /**
     * A card showing the exception, the agent and a close icon, with a spinner until setGraph
     * supplies the chart; onCloseGraph receives the whole card.
     */
    class OccurrencesGraph(exception: String, agent: String, private val onCloseGraph: (StackPane) -> Unit) {
        val sp = StackPane().apply {
            style = "-fx-background-radius: 10px; -fx-border-radius: 10px;"
        }
        /**
         * The chart area has a fixed minimum height of 300 and grows with the card through
         * setVgrow below.
         */
        val pane = Pane().apply { prefHeight = 300.0
            minHeight = prefHeight
            style = "-fx-padding: 24 0 0 0;"
        }
        val tdiff = Label()
        private val busy = JFXSpinner()

        init {
            val box = VBox().apply { styleClass.add("emphBox") }
            val box1 = VBox().apply { styleClass.add("bordered") }
            box.children.add(box1)
            busy.radius = 20.0
            busy.toFront()
            sp.children.addAll(box, busy)

            val tdiff = Label().apply { style = "-fx-font-size: 0.8em" }
            val hbox = HBox().apply {
                minHeight = 30.0
                style = "-fx-padding: 0 12 0 12; -fx-font-size: 16px; -fx-font-family: 'Roboto'; -fx-font-weight: bold;"
                alignment = Pos.CENTER_LEFT
            }
            val hbox2 = HBox().apply { minHeight = 30.0
                style = "-fx-padding: 0 12 0 12; -fx-font-size: 14px;"
                alignment = Pos.CENTER_LEFT
            }
            val exceptionName = Label(exception).apply {
                tooltip = Tooltip(exception)
            }
            val agentName = Label(agent)
            val tdiffBox = HBox().apply {
                alignment = Pos.CENTER_RIGHT
                children.add(tdiff)
            }
            with (tdiffBox) {
                HBox.setHgrow(tdiffBox, Priority.ALWAYS)
            }
            val exitBox = HBox().apply {
                alignment = Pos.TOP_RIGHT
                // Negative padding pulls the close icon up and right, past the header's padding
                // and into the card's corner.
                style = "-fx-padding: -24px -34px 0 0"
                cursor = Cursor.HAND
                // The outer StackPane is passed so the callback can remove the entire card from
                // graphsBox.
                onMouseClicked = EventHandler { onCloseGraph(this@OccurrencesGraph.sp) }
            }.also { HBox.setHgrow(it, Priority.ALWAYS) }

            exitBox.children.add(Image("/img/delete-2@32x2.png").toImageView(24))
            hbox.children.addAll(exceptionName, exitBox)
            hbox2.children.addAll(agentName, tdiffBox)
            box1.children.addAll(hbox, hbox2, pane)
            VBox.setVgrow(pane, Priority.ALWAYS)
        }

        /**
         * Drops the spinner and fits the chart to the pane. The height is bound, while the width
         * is copied now and a listener built around g is attached to the pane's width. It redraws
         * once the chart is sized.
         */
        fun setGraph(g: GardedorBarChart) {
            sp.children.remove(busy)
            g.heightProperty().bind(pane.heightProperty())
            pane.children.add(g)
            g.width = pane.width
            pane.widthProperty().addListener(UIErrorsOccurrencesGraphSetGraphClosure(g))
            g.redraw()
            g.toFront()
        }
    }
}
