/*
 * Shows root calls in a sortable, filterable table that can be swapped for a parameter tree, with
 * a details pane for the selected entry. Each batch handed to onDataCallback, from an outside
 * loader or from a further page requested by moreResults, is appended to rootCalls. A FilteredList
 * over that list feeds a SortedList, which the table displays. The filtered size keeps the request
 * label current. initialize needs the injected FXML nodes and sets the starting layout; saved
 * split and column layout is applied later on the FX thread and then bound back so user changes
 * are stored. onDestroy empties the collected data and also runs when a detached window closes.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.managerService
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.misc.detachWindow
import com.gardedor.ws.service.severe
import com.gardedor.ws.model.PagingResult
import com.gardedor.ws.model.RootCallWrapper
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.calls.stage.RootCallStage
import com.gardedor.ws.ui.calls.stage.treeitem.ParamTreeItem
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.UIBusy
import com.gardedor.ws.ui.preferences.AppConfiguration
import java.text.NumberFormat
import java.util.concurrent.atomic.AtomicLong
import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.SelectionMode
import javafx.scene.control.SplitPane
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextField
import javafx.scene.control.Label
import javafx.scene.control.Tooltip
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeTableColumn
import javafx.scene.control.TreeTableView
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.control.cell.TreeItemPropertyValueFactory
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.util.Duration
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics
import kotlin.math.roundToInt

/**
 * When paging is null, the paging box is removed and the busy overlay starts at once. onDetach
 * both sets whether the back-home box shows and is called first by detach; aPattern is only passed
 * on to detachWindow.
 */
class UIRootCalls(
    private val paging: PagingResult<List<RootCallWrapper>>? = null,
    private val aPattern: String = "",
    private val onDetach: (()->Unit)? = null
) : ViewController(location = "calls/RootCalls")
{
    @FXML
    internal lateinit var stackPane: StackPane
    @FXML
    internal lateinit var rootVBoxPane: VBox
    @FXML
    internal lateinit var contentBox: VBox
    @FXML
    internal lateinit var paramsPane: VBox
    @FXML
    private lateinit var tableBox: VBox
    @FXML
    internal lateinit var vboxView: VBox
    @FXML
    internal lateinit var pagingBox: HBox
    @FXML
    private lateinit var headerBox: HBox
    @FXML
    private lateinit var backHomeBox: HBox

    @FXML
    private lateinit var table: TableView<RootCallWrapper>
    @FXML
    private lateinit var treeTable: TreeTableView<ParamItem>
    @FXML
    private lateinit var componentCol: TreeTableColumn<ParamItem, String?>
    @FXML
    private lateinit var countCol: TreeTableColumn<ParamItem, Int>
    @FXML
    private lateinit var excCol: TreeTableColumn<ParamItem, Int>
    @FXML
    private lateinit var durCol: TreeTableColumn<ParamItem, Long>
    @FXML
    private lateinit var errorsCol: TableColumn<RootCallWrapper, Int>
    @FXML
    private lateinit var agentsCol: TableColumn<RootCallWrapper, String>
    @FXML
    private lateinit var threadCol: TableColumn<RootCallWrapper, String?>
    @FXML
    private lateinit var registeredCol: TableColumn<RootCallWrapper, Int>
    @FXML
    private lateinit var durationCol: TableColumn<RootCallWrapper, Long>
    @FXML
    private lateinit var cpuCol: TableColumn<RootCallWrapper, Double>
    @FXML
    private lateinit var methodCol: TableColumn<RootCallWrapper, String>
    @FXML
    private lateinit var timeCol: TableColumn<RootCallWrapper, Long>
    @FXML
    private lateinit var paramsCol: TableColumn<RootCallWrapper, String?>
    @FXML
    internal lateinit var splitPane: SplitPane

    @FXML
    private lateinit var requestsInfo: Label
    @FXML
    private lateinit var agentsInfo: Label
    @FXML
    private lateinit var componentsInfo: Label
    @FXML
    private lateinit var threadsInfo: Label
    @FXML
    private lateinit var errorsInfo: Label
    @FXML
    private lateinit var durMedInfo: Label

    @FXML
    internal lateinit var searchTableEntry: TextField
    @FXML
    private lateinit var header: HBox
    @FXML
    private lateinit var tableButtonBox: HBox

    /**
     * Hidden root of the tree table, since isShowRoot is turned off, so its "ROOT" label and zero
     * values never appear as a row.
     */
    internal var rootItem: TreeItem<ParamItem> = ParamTreeItem(ParamItem(name = "ROOT", duration = 0, exceptions = 0))

    /**
     * Overlay over rootVBoxPane inside stackPane. It is started in initialize when paging is null
     * and in moreResults, and ended by onDataCallback.
     */
    private val busy = UIBusy()
    private val emptyPane = EmptyPane("NO DATA FOUND")
    internal val emptyNoMethod = EmptyPane("NO METHOD SELECTED", "Select a method to display its details.")
    /**
     * Running totals over every batch seen by onDataCallback, unlike the per-list figures that
     * updateStats computes. A startTime of 0 means no batch has set it yet.
     */
    private val totalErrors = AtomicLong(0L)
    private val totalSuperCallsErrors = AtomicLong(0L)
    private val startTime = AtomicLong(0L)
    private val endtTime = AtomicLong(0L)
    /**
     * Cleared after each batch and in onDestroy.
     */
    private val components = mutableMapOf<String, Int>()
    /**
     * Every received call grouped by agentIdentifier, appended batch by batch.
     */
    private val recordsData: MutableMap<String, MutableList<RootCallWrapper>> = mutableMapOf()
    /**
     * Backing list for both views. Batches are only appended here; the filtered and sorted views
     * built in initialize are derived from it.
     */
    internal val rootCalls: ObservableList<RootCallWrapper> = FXCollections.observableArrayList()
    /**
     * While true, switchToTable leaves the paging box out even when paging is present.
     */
    internal var loadMoreHidden = false

    override val root: Parent by fxml()

    /**
     * Six colours reversed, so index 0 is rgb(181, 48, 95) and index 5 is rgb(1, 160, 94).
     */
    internal val colors = listOf(
        Color.rgb(1, 160, 94),
        Color.rgb(153, 194, 134),
        Color.rgb(233, 171, 68),
        Color.rgb(218, 133, 78),
        Color.rgb(206, 88, 74),
        Color.rgb(181, 48, 95)
    ).reversed()


    /**
     * The append, ending the busy overlay and the empty check run under a lock on the controller,
     * so batches arriving together are added one at a time. The list can only be empty after an
     * append if no batch so far held any call; the view is then replaced by the "NO DATA FOUND"
     * pane.
     */
    val onDataCallback: (List<RootCallWrapper>) -> Unit = { sis ->
        synchronized(this) {
            rootCalls.addAll(sis)
            busy.endBusy(stackPane, rootVBoxPane)
            if (rootCalls.isEmpty()) {
                vboxView.children.clear()
                vboxView.children.add(emptyPane.root)
            }
        }
        sis.forEach { rs ->
            if ((rs.isExceptionThrown)) {
                totalSuperCallsErrors.incrementAndGet()
            }
            totalErrors.addAndGet(rs.errorsProperty().get().toLong())
            // Keeps the latest timestamp: batch timestamps 500, 300, 800 leave endtTime at 800.
            if (endtTime.get() < rs.rootCall.timestamp) {
                endtTime.set(rs.rootCall.timestamp)
            }

            // compareAndSet seeds startTime only while it is still 0, and later lower values
            // replace it. For 500, 300, 800 it is seeded to 500, drops to 300 and stays there.
            startTime.compareAndSet(0L, rs.rootCall.timestamp)
            if (startTime.get() > rs.rootCall.timestamp) {
                startTime.set(rs.rootCall.timestamp)
            }
        }
        updateRecordsData(sis)
        components.clear()
    }


    /**
     * Starts in table mode: treeTable and tableButtonBox are detached here, and switchToTree adds
     * them back. The busy overlay is only started without paging, so a caller with paging must
     * handle its own first load.
     */
    override fun initialize() {
        if (paging == null) {
            contentBox.children.remove(pagingBox)
            busy.startBusy(stackPane, rootVBoxPane)
        }

        backHomeBox.isVisible = onDetach != null

        contentBox.children.remove(treeTable)
        header.children.remove(tableButtonBox)
        // The 300 ms pause and the filtered list are both handed to the search-text listener. The
        // filter's initial predicate comes from a separate closure.
        val pause = PauseTransition(Duration.millis(300.0))
        val filteredList = FilteredList(rootCalls, UIRootCallsInitializeFilteredListClosure).also {
            searchTableEntry.textProperty().addListener(UIRootCallsInitializeClosure(this, pause, it))
        }
        searchTableEntry.focusedProperty().addListener(UIRootCallsInitializeClosure2(this))
        // The comparator is bound to the table's comparator below, so clicking column headers
        // reorders this view without touching rootCalls.
        val sortedList = SortedList(filteredList)
        val filteredListSize = Bindings.size(filteredList)
        // The size binding is listed as the dependency, so the label text is recomputed whenever
        // the filtered count changes.
        requestsInfo.textProperty().bind(Bindings.createStringBinding(UIRootCallsInitializeClosure3(filteredListSize), filteredListSize))
        filteredListSize.addListener(UIRootCallsInitializeClosure4(this, filteredList))
        // Multiple rows can be selected. The context menu, key-release handler and
        // context-menu-request handler each receive the table itself.
        table.selectionModel.selectionMode = SelectionMode.MULTIPLE
        table.items = sortedList
        table.contextMenu = RecordsCtxMenu(stackPane, UIRootCallsInitializeClosure5x1(table))
        table.onKeyReleased = UIRootCallsInitializeClosure5x2(table)
        table.onContextMenuRequested = UIRootCallsInitializeClosure5x3(table)
        sortedList.comparatorProperty().bind(table.comparatorProperty())
        // The emptyNoMethod placeholder goes into paramsPane first. The same details controller is
        // passed to both initializers, so a selection in either view drives one details pane.
        UICallDetails(stackPane, UIRootCallsInitializeUiCallDetailsClosure(this)).also { paramsController ->
            paramsPane.children.add(emptyNoMethod.root)
            VBox.setVgrow(paramsController.root, Priority.ALWAYS)
            initializeTableView(paramsController)
            initializeTreeTableView(paramsController)
        }
        // The cast holds because contextMenu was set to a RecordsCtxMenu a few lines earlier.
        // Without CONFIGURE_AGENTS, its configuration entry is disabled.
        if (!managerService.hasPermission(UserPermission.CONFIGURE_AGENTS)) {
            (table.contextMenu as RecordsCtxMenu).confMenu.isDisable = true
        }
    }


    /**
     * One pass over the given list fills distinct sets, then writes labels for that list only. The
     * local totalErrors shadows the AtomicLong field. A component is the concatenation of class
     * name, method name and method symbol description. For example, two calls that threw with
     * error counts 3, 0 and 4 across three calls show "2/7".
     */
    internal fun updateStats(list: ObservableList<RootCallWrapper>) {
        val durationStats = DescriptiveStatistics()
        val cmp: MutableSet<String> = mutableSetOf()
        val thr: MutableSet<String> = mutableSetOf()
        val ags: MutableSet<String> = mutableSetOf()
        var reg =0
        var rootErrors = 0
        var totalErrors = 0
        var totalCalls = 0L
        var minTime = Long.MAX_VALUE
        var maxTime = 0L
        list.forEach { c ->
            durationStats.addValue(c.durationProperty().get().toDouble())
            val comp = c.className + c.methodName + c.rootCall.methodSymbol.description
            cmp.add(comp)
            thr.add(c.thread)
            ags.add(c.agentId.identifier)
            reg += c.registeredCallsProperty().get()
            rootErrors += if (c.isExceptionThrown) 1 else 0
            totalErrors += c.errorsProperty().get()
            totalCalls += c.totalCallsProperty().get()
            if (c.rootCall.timestamp > maxTime) {
                maxTime = c.rootCall.timestamp
            }
            if (c.rootCall.timestamp < minTime) {
                minTime = c.rootCall.timestamp
            }
        }
        threadsInfo.text = "${NumberFormat.getIntegerInstance().format(thr.size)}"
        errorsInfo.text = "${NumberFormat.getIntegerInstance().format(rootErrors)}/${NumberFormat.getIntegerInstance().format(totalErrors)}"
        // Skipped for an empty list, because the percentile of no values is NaN and roundToInt
        // throws on NaN. The median and tooltip then keep their previous text.
        if (list.isNotEmpty()) {
            // Durations 10, 20 and 40 give a median of 20 ms and a tooltip total of 70 ms.
            val dmed = durationStats.getPercentile(50.0).roundToInt()
            durMedInfo.text = "${NumberFormat.getIntegerInstance().format(dmed)} ms"
            val dmedTooltip = Tooltip("Total duration: ${NumberFormat.getIntegerInstance().format(durationStats.sum.roundToInt())} ms").also {
                it.style = "-fx-font-size:12px"
            }
            durMedInfo.tooltip = dmedTooltip
        }
        componentsInfo.text = "${NumberFormat.getIntegerInstance().format(cmp.size)}"
        agentsInfo.text = ags.size.toString()
    }


    /**
     * Returns group 1 of the first match. With rx id=(\d+) and value "x id=42" it gives "42". Null
     * or blank input, no match, or a pattern without group 1 gives the fallback. A group 1 that
     * exists but took no part in the match yields an empty string instead.
     */
    internal fun matchGroup(paramValue: String?, rx: Regex): String =
        if (paramValue == null || paramValue.isBlank()) {
            "UNMATCHED PARAMETERS"
        } else {
            rx.find(paramValue)?.groupValues?.getOrNull(1) ?: "UNMATCHED PARAMETERS"
        }


    /**
     * Name, duration and exceptions are read by property name from ParamItem, while the count
     * column uses its own value factory. Selecting a tree row is reported to the details
     * controller.
     */
    private fun initializeTreeTableView(parametersController: UICallDetails) {
        durCol.style = "-fx-alignment: CENTER-RIGHT;"
        excCol.style = "-fx-alignment: CENTER-RIGHT;"
        countCol.style = "-fx-alignment: CENTER-RIGHT;"

        // Initialize the tree table view.
        treeTable.isShowRoot = false
        treeTable.root = rootItem
        componentCol.cellValueFactory = TreeItemPropertyValueFactory("name")
        durCol.cellValueFactory = TreeItemPropertyValueFactory("duration")
        excCol.cellValueFactory = TreeItemPropertyValueFactory("exceptions")

        countCol.cellValueFactory = UIRootCallsInitializeTreeTableViewClosure
        countCol.cellFactory = UIRootCallsInitializeTreeTableViewClosure2
        excCol.cellFactory = UIRootCallsInitializeTreeTableViewClosure3
        durCol.cellFactory = UIRootCallsInitializeTreeTableViewClosure4

        treeTable.selectionModel.selectedItemProperty().addListener(UIRootCallsInitializeTreeTableViewClosure5<ParamItem>(parametersController))
    }


    /**
     * Returns early if the tree is already shown, so repeated calls change nothing. Otherwise it
     * swaps the search field for the table buttons and removes the table and paging box.
     */
    internal fun switchToTree() {
        if (contentBox.children.contains(treeTable)) {
            return
        }
        header.children.remove(searchTableEntry)
        header.children.add(tableButtonBox)
        contentBox.children.removeAll(table, pagingBox)
        contentBox.children.add(treeTable)
    }


    /**
     * Restores table mode and clears the row selection. The paging box comes back only when paging
     * exists and loadMoreHidden is false.
     */
    @FXML
    fun switchToTable() {
        contentBox.children.remove(treeTable)
        header.children.remove(tableButtonBox)
        header.children.add(searchTableEntry)
        contentBox.children.add(table)
        table.selectionModel.clearSelection()
        if (!loadMoreHidden && paging != null) {
            contentBox.children.add(pagingBox)
        }
    }


    /**
     * The strings given to PropertyValueFactory must match property names on RootCallWrapper, or
     * the cells stay empty.
     */
    private fun initializeTableView(parametersController: UICallDetails) {
        errorsCol.cellValueFactory = PropertyValueFactory("errorsInside")
        registeredCol.cellValueFactory = PropertyValueFactory("registeredCalls")
        paramsCol.cellValueFactory = PropertyValueFactory("paramsPreview")
        agentsCol.cellValueFactory = PropertyValueFactory("agentName")
        threadCol.cellValueFactory = PropertyValueFactory("thread")
        methodCol.cellValueFactory = PropertyValueFactory("methodName")
        durationCol.cellValueFactory = PropertyValueFactory("duration")
        timeCol.cellValueFactory = PropertyValueFactory("timeStamp")

        timeCol.style = "-fx-alignment: CENTER-LEFT;"
        paramsCol.style = "-fx-alignment: CENTER-LEFT;"
        agentsCol.style = "-fx-alignment: CENTER-LEFT;"
        threadCol.style = "-fx-alignment: CENTER-LEFT; -fx-text-overrun: center-ellipsis;"
        methodCol.style = "-fx-alignment: CENTER-LEFT; -fx-text-overrun: center-ellipsis;"
        durationCol.style = "-fx-alignment: CENTER-RIGHT;"
        registeredCol.style = "-fx-alignment: CENTER-RIGHT;"
        cpuCol.style = "-fx-alignment: CENTER-RIGHT;"
        errorsCol.style = "-fx-alignment: CENTER-RIGHT;"

        agentsCol.cellFactory = UIRootCallsInitializeTableViewClosure
        cpuCol.cellValueFactory = UIRootCallsInitializeTableViewClosure2
        cpuCol.cellFactory = UIRootCallsInitializeTableViewClosure3
        errorsCol.cellFactory = UIRootCallsInitializeTableViewClosure4

        timeCol.cellFactory = UIRootCallsInitializeTableViewClosure5
        durationCol.cellFactory = UIRootCallsInitializeTableViewClosure6
        registeredCol.cellFactory = UIRootCallsInitializeTableViewClosure7(this)
        methodCol.cellFactory = UIRootCallsInitializeTableViewClosure8
        table.selectionModel.selectedItemProperty().addListener(UIRootCallsInitializeTableViewClosure9(this, parametersController))
        // Deferred to a later FX pulse. The saved divider position and orientation are applied
        // first, then bound to the split pane so later drags are saved. It reads dividers[0], so
        // the split pane must have at least one divider.
        Platform.runLater {
            AppConfiguration.layout?.explorerTableLayout?.also {
                it.splitPanePosition?.let { prop ->
                    splitPane.setDividerPositions(prop.get())
                    prop.bind(splitPane.dividers[0].positionProperty())
                }
                it.splitPaneOrientation?.let { prop ->
                    splitPane.orientation = prop.get()
                    prop.bind(splitPane.orientationProperty())
                }
            }
        }
        Platform.runLater {
            setupColumnsLayout()
        }
    }


    /**
     * Widths are set under the unconstrained policy, then the constrained policy is restored. With
     * tableBox 1016 px wide and a saved share of 0.25, the column gets 250 px; the share is then
     * bound to width / (tableBox width − 16). Columns whose id is missing from the map keep their
     * FXML settings.
     */
    private fun setupColumnsLayout() {
        val totalWidth = tableBox.widthProperty().subtract(16)
        table.columnResizePolicy = TableView.UNCONSTRAINED_RESIZE_POLICY
        AppConfiguration.layout?.explorerTableLayout?.tableColumns?.also { map ->
            for (c in table.columns) {
                map[c.id]?.also { tcl ->
                    c.prefWidth = totalWidth.multiply(tcl.widthPercentage.get()).get()
                    c.isVisible = tcl.visible.get()
                    tcl.widthPercentage.bind(c.widthProperty().divide(totalWidth))
                    tcl.visible.bind(c.visibleProperty())
                }
            }
        }
        table.columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY
    }


    /**
     * getOrPut creates an agent's list on the first call seen from that agent.
     */
    private fun updateRecordsData(newData: List<RootCallWrapper>) {
        newData.forEach {
            recordsData.getOrPut(it.agentIdentifier) { mutableListOf() }.add(it)
        }
    }


    /**
     * Calls onDetach first, then removes the back-home box and moves root into a detached window.
     * Closing that window runs onDestroy.
     */
    @FXML
    fun detach() {
        if (onDetach != null) {
            onDetach.invoke()
        }
        headerBox.children.remove(backHomeBox)
        detachWindow(root, aPattern) {
            onDestroy()
        }
    }


    /**
     * Shows the overlay and asks paging for the next page with a callback bound to this
     * controller. With no paging, nothing is requested.
     */
    @FXML
    fun moreResults() {
        busy.startBusy(stackPane, rootVBoxPane)
        paging?.nextPage(UIRootCallsMoreResultsClosure(this))
    }


    /**
     * Runs on the FX thread. A failure while building, showing or loading the stage is logged
     * through severe and does not propagate to the click handler.
     */
    private fun showRootCallWindow(rcw: RootCallWrapper) {
        Platform.runLater {
            runCatching {
                RootCallStage(rcw).also {
                    it.show()
                    it.loadData()
                }
            }.onFailure { severe(ex = it) }
        }
    }


    /**
     * Popup-trigger clicks are ignored so right-clicks leave the context menu alone. A double
     * click opens the selected row, if any.
     */
    @FXML
    fun mouseClicked(ev: MouseEvent) {
        if (!ev.isPopupTrigger) {
            if (2 == ev.clickCount) {
                table.selectionModel.selectedItem?.also { showRootCallWindow(it) }
            }
        }
    }

    @FXML
    fun treeMouseClicked(ev: MouseEvent) {
        if (!ev.isPopupTrigger) {
            if (2 == ev.clickCount) {
                // Only tree items whose ParamItem carries an rcw open a window.
                treeTable.selectionModel.selectedItem?.let { it.value.rcw }?.let { showRootCallWindow(it) }
            }
        }
    }


    /**
     * Empties the list behind the table and both maps.
     */
    fun onDestroy() {
        rootCalls.clear()
        recordsData.clear()
        components.clear()
    }

}
