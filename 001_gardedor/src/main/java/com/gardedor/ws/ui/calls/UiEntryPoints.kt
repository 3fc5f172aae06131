/*
 * Shows an application's recorded entry-point calls as a sortable, filterable list, with an
 * alternate tree-table view of grouped parameters and a details pane for the selected call.
 * Results arrive through onDataCallback, both initially and from moreResults, which asks the host
 * via onMoreResultsRequest for a later time window. rootCalls feeds a FilteredList, then a
 * SortedList. Changes in the filtered size recompute the header statistics in updateStats. Sort
 * state lives in currentSort and sortOrderAscending, whose listeners rebuild the comparator.
 * Selecting a call in either view pushes its root invocation into a shared UiInvocationDetails,
 * subject to the ViewParameters permission.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.ws.Session
import com.gardedor.ws.extensions.toElapsedTime
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.EntryPoint
import com.gardedor.ws.model.User
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.Perspective
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.calls.stage.EntryPointView
import com.gardedor.ws.ui.calls.stage.treeitem.ParamTreeItem
import com.gardedor.ws.ui.common.BusyView
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.copyEvent
import com.gardedor.ws.ui.components.PopupMenu
import com.gardedor.ws.ui.components.SearchField
import java.text.NumberFormat
import java.util.concurrent.atomic.AtomicLong
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ObservableValue
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.control.TextArea
import javafx.scene.control.Tooltip
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeTableCell
import javafx.scene.control.TreeTableColumn
import javafx.scene.control.TreeTableView
import javafx.scene.control.cell.TreeItemPropertyValueFactory
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Callback
import kotlin.math.roundToInt
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics

class UiEntryPoints(internal val application: Application,
                    private val rootView: Perspective,
                    private val originalTimeRange: TimeRange,
                    private val onMoreResultsRequest: (TimeRange, (List<EntryPoint>) -> Unit) -> Unit)
    : View("calls/EntryPoints")
{
    @FXML
    internal lateinit var stackPane: StackPane

    @FXML
    private lateinit var rootVBoxPane: VBox

    @FXML
    private lateinit var tableStackPane: StackPane

    @FXML
    private lateinit var contentBox: VBox
    @FXML
    private lateinit var paramsPane: VBox
    @FXML
    private lateinit var vboxView: VBox
    @FXML
    private lateinit var pagingBox: HBox
    @FXML
    private lateinit var uiEntryPoints: ListView<EntryPoint>
    @FXML
    private lateinit var treeTable: TreeTableView<ParamItem>
    @FXML
    private lateinit var componentCol: TreeTableColumn<ParamItem, String>
    @FXML
    private lateinit var countCol: TreeTableColumn<ParamItem, Int>
    @FXML
    private lateinit var excCol: TreeTableColumn<ParamItem, Int>
    @FXML
    private lateinit var durCol: TreeTableColumn<ParamItem, Long>
    @FXML
    private lateinit var uiReorder: StackPane
    @FXML
    private lateinit var uiAppName: Label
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
    private lateinit var uiExcTotal: Label
    @FXML
    internal lateinit var uiSort: Label
    @FXML
    private lateinit var header: HBox
    @FXML
    private lateinit var tableButtonBox: HBox
    @FXML
    private lateinit var uiParameterBox: VBox
    @FXML
    private lateinit var uiOrderIcon: ImageView
    @FXML
    private lateinit var uiParameterValue: TextArea

    /**
     * Hidden root of the tree table; initializeTreeTableView hides it, so only its children appear
     * as rows.
     */
    internal var rootItem: TreeItem<ParamItem> = ParamTreeItem(ParamItem("ROOT", 0L, 0))
    private val busy = BusyView()
    private val emptyPane = EmptyPane("NO DATA FOUND")
    private val emptyNoMethod = EmptyPane("NO METHOD SELECTED", "Select a method to display its details.")

    /**
     * Running totals added to by onDataCallback across every loaded batch; onHidden clears
     * rootCalls and components but leaves these counters as they are.
     */
    private val totalErrors = AtomicLong(0)
    private val totalSuperCallsErrors = AtomicLong(0)
    /**
     * Earliest and latest root timestamps seen so far; 0 in startTime means no entry has been
     * recorded yet.
     */
    private val startTime = AtomicLong(0)
    private val endtTime = AtomicLong(0)
    private val components = mutableMapOf<String, Int>()
    /**
     * Holds every loaded entry point; the list view only sees it through the filtered and sorted
     * wrappers built in initialize.
     */
    internal val rootCalls: ObservableList<EntryPoint> = FXCollections.observableArrayList()
    private var loadMoreHidden = false

    /**
     * Each choice pairs the label shown in the sort popup and in uiSort with the comparator
     * applied to the sorted list; toString returns the label.
     */
    internal enum class SortBy(val display: String, val comparator: Comparator<EntryPoint>) {
        TIME("time", TimeComparator()),
        DURATION("duration", DurationComparator()),
        THREAD("thread", ThreadComparator()),
        METHOD("method", MethodComparator()),
        EXCEPTION("exceptions count", ExceptionsComparator()),
        INVOCATIONS("invocations count", InvocationsComparator());

        override fun toString(): String = display
    }

    internal val currentSort = SimpleObjectProperty<SortBy>(SortBy.TIME)
    private val sortOrderAscending = SimpleBooleanProperty(true)
    override val root: Parent by fxml()

    /**
     * Built on the first selectSort call, with one menu item per SortBy entry in declaration
     * order, labelled by its display text.
     */
    private val sortPopup: PopupMenu by lazy {
        val menu = PopupMenu(120.0)

        SortBy.entries.forEach {
            menu.addMenuItem(it.display) { UiEntryPointsSortPopupClosure2x1x1x1(this, it).invoke() }
        }

        return@lazy menu
    }

    /**
     * Descending order reuses the same comparator reversed, so each SortBy needs only an ascending
     * comparator.
     */
    private fun updateSortOrder(sortedList: SortedList<EntryPoint>) {
        if (sortOrderAscending.get()) {
            sortedList.comparator = currentSort.get().comparator
        } else {
            sortedList.comparator = currentSort.get().comparator.reversed()
        }
    }

    /**
     * Handles one batch of results and must run on the FX thread because it changes scene
     * children; moreResults wraps it in Platform.runLater for that reason.
     */
    private val onDataCallback: (List<EntryPoint>) -> Unit = { sis ->
        synchronized(this) {
            // An empty batch hides the paging box, so no further "more results" request is offered
            // once a page comes back empty.
            showPaging(sis.isNotEmpty())
            rootCalls.addAll(sis)

            busy.endBusy(stackPane, rootVBoxPane)

            // The empty pane replaces the whole view only when nothing has been loaded at all, not
            // merely when this batch is empty.
            if (rootCalls.isEmpty()) {
                vboxView.children.clear()
                vboxView.children.add(emptyPane.root)
            }
        }
        for (entry in sis) {
            if (entry.root.exceptionStackTrace != null) {
                totalSuperCallsErrors.incrementAndGet()
            }

            totalErrors.addAndGet(entry.exceptionsCount.toLong())

            if (endtTime.get() < entry.root.timestamp) {
                endtTime.set(entry.root.timestamp)
            }

            // The first entry seeds startTime from 0, after which the check below keeps the
            // minimum. For example, timestamps 500 then 300 leave startTime at 300 and endtTime at
            // 500.
            startTime.compareAndSet(0, entry.root.timestamp)
            if (startTime.get() > entry.root.timestamp) {
                startTime.set(entry.root.timestamp)
            }
        }
        components.clear()
    }

    /**
     * Returns early if the tree is already shown, so repeated calls do not add tableButtonBox to
     * the header twice.
     */
    internal fun switchToTree() {
        if (contentBox.children.contains(treeTable)) {
            return
        }

        header.children.add(tableButtonBox)
        contentBox.children.removeAll(uiEntryPoints)
        showPaging(false)
        contentBox.children.add(treeTable)
    }

    @FXML
    fun selectSort() {
        // Hiding first lets a repeat click re-show the popup instead of leaving an open one in
        // place; the popup is anchored to the right of the uiSort label.
        Platform.runLater {
            sortPopup.hide()
            sortPopup.show(uiSort, PopupMenu.HPosition.RIGHT)
        }
    }

    @FXML
    fun switchToTable() {
        contentBox.children.remove(treeTable)
        header.children.remove(tableButtonBox)
        contentBox.children.add(uiEntryPoints)
        uiEntryPoints.selectionModel.clearSelection()
        if (!loadMoreHidden) contentBox.children.add(pagingBox)
    }

    /**
     * Shows the busy overlay until onDataCallback ends it when the next batch arrives.
     */
    @FXML
    fun moreResults() {
        busy.startBusy(stackPane, rootVBoxPane)
        // Calculate the new time range
        val minTime = rootCalls.maxOfOrNull { it.timestamp + 1 } ?: originalTimeRange.from
        val newTimeRange = TimeRange(minTime, originalTimeRange.to)

        onMoreResultsRequest(newTimeRange) { results ->
            Platform.runLater {
                onDataCallback(results)
            }
        }
    }

    @FXML
    fun showExecutionTree(ev: MouseEvent) {
        if (ev.isPopupTrigger) return
        if (2 != ev.clickCount) return

        val selectedItem = this.uiEntryPoints.selectionModel.selectedItem ?: return
        this.showExecutionTree(selectedItem)
    }

    @FXML
    fun treeMouseClicked(ev: MouseEvent) {
        if (ev.isPopupTrigger) return
        if (2 != ev.clickCount) return

        // Tree rows whose item has no rc (grouping nodes) are ignored.
        val selectedItem = this.treeTable.selectionModel.selectedItem ?: return
        val rc = selectedItem.value.rc ?: return
        this.showExecutionTree(rc)
    }

    /**
     * Adds the paging box at most once, since adding a node already in the children list would
     * fail.
     */
    private fun showPaging(show: Boolean) {
        if (show) {
            if (!contentBox.children.contains(pagingBox)) contentBox.children.add(pagingBox)
        } else {
            contentBox.children.remove(pagingBox)
        }
    }

    /**
     * Recomputes the header figures from the currently filtered entries only, so typing in the
     * search field changes them too.
     */
    private fun updateStats(list: ObservableList<EntryPoint>) {
        val durationStats = DescriptiveStatistics()
        var min = Long.MAX_VALUE
        var max = 0L
        val cmp = LinkedHashSet<String>()
        // Sets keep one element per distinct thread, agent and component, so their sizes are the
        // distinct counts.
        val thr = LinkedHashSet<Any>()
        val ags = LinkedHashSet<Any>()
        var reg = 0
        var rootErrors = 0
        // This local counts exceptions in the filtered entries only; the field of the same name is
        // not touched here.
        var totalErrors = 0
        var totalCalls = 0L

        for (c in list) {
            durationStats.addValue(c.root.duration.toDouble())
            // A component is the concatenated class name, method name and signature, so overloads
            // count separately.
            val comp = c.root.className + c.root.methodName + c.root.methodSignature
            cmp.add(comp)
            thr.add(c.thread)
            ags.add(c.agentId)
            reg += c.registeredCalls
            rootErrors += if (c.root.exceptionStackTrace != null) 1 else 0
            totalErrors += c.exceptionsCount
            totalCalls += c.totalCallsCount.toLong()
            if (c.root.timestamp > max) {
                max = c.root.timestamp
            }
            if (c.root.timestamp < min) {
                min = c.root.timestamp
            }
        }

        threadsInfo.text = NumberFormat.getIntegerInstance().format(thr.size)
        errorsInfo.text = NumberFormat.getIntegerInstance().format(rootErrors)
        uiExcTotal.text = NumberFormat.getIntegerInstance().format(totalErrors)

        // The median and tooltip are only updated for a non-empty list, so an empty filter leaves
        // the previous values showing. For example, durations 10, 20 and 40 ms show "20 ms" with a
        // total of 70 ms.
        if (list.isNotEmpty()) {
            val dmed = durationStats.getPercentile(50.0).roundToInt()
            durMedInfo.text = NumberFormat.getIntegerInstance().format(dmed) + " ms"

            val tooltip = Tooltip("Total duration: " +
                                  NumberFormat.getIntegerInstance().format(durationStats.sum.roundToInt()) + " ms")
            tooltip.style = "-fx-font-size:12px"
            durMedInfo.tooltip = tooltip
        }

        componentsInfo.text = NumberFormat.getIntegerInstance().format(cmp.size)
        agentsInfo.text = ags.size.toString()
    }

    /**
     * Returns capture group 1 of the first match. Null or blank input, no match, or a regex with
     * no group all give "UNMATCHED PARAMETERS". For example, "user=(\w+)" on "id=3 user=bob" gives
     * "bob".
     */
    internal fun matchGroup(paramValue: String?, rx: Regex): String {
        if (paramValue == null || paramValue.isBlank()) return "UNMATCHED PARAMETERS"
        val result = rx.find(paramValue) ?: return "UNMATCHED PARAMETERS"
        return result.groupValues.getOrNull(1) ?: "UNMATCHED PARAMETERS"
    }

    private fun initializeTreeTableView(parametersController: UiInvocationDetails) {
        // A fixed cell size lets the table skip measuring each row.
        treeTable.fixedCellSize = 40.0
        durCol.style = "-fx-alignment: CENTER-RIGHT;"
        excCol.style = "-fx-alignment: CENTER-RIGHT;"
        countCol.style = "-fx-alignment: CENTER-RIGHT;"

        treeTable.isShowRoot = false
        treeTable.root = rootItem

        componentCol.setCellValueFactory(TreeItemPropertyValueFactory("name"))
        durCol.setCellValueFactory(TreeItemPropertyValueFactory("duration"))
        excCol.setCellValueFactory(TreeItemPropertyValueFactory("exceptions"))

        // The count column shows the size of the item's children rather than a named property, so
        // it counts grouped members.
        countCol.cellValueFactory = Callback { cell -> (cell.value.value?.let { ReadOnlyObjectWrapper(it.children.size) }) }

        countCol.cellFactory = Callback<TreeTableColumn<ParamItem, Int>, TreeTableCell<ParamItem, Int>> {
            object: TreeTableCell<ParamItem, Int>() {
                override fun updateItem(item: Int?, empty: Boolean) {
                    super.updateItem(item, empty)
                    val inv = treeTableRow.item
                    // Rows without an item are blanked so reused cells do not keep stale numbers.
                    if (empty || inv == null) {
                        text = null
                    } else {
                        text = NumberFormat.getIntegerInstance().format(item)
                    }
                }
            }
        }

        excCol.cellFactory = Callback<TreeTableColumn<ParamItem, Int>, TreeTableCell<ParamItem, Int>> {
            object: TreeTableCell<ParamItem, Int>() {
                override fun updateItem(item: Int?, empty: Boolean) {
                    super.updateItem(item, empty)
                    val inv = treeTableRow.item
                    if (empty || inv == null) {
                        text = null
                    } else {
                        text = NumberFormat.getIntegerInstance().format(item)
                    }
                }
            }
        }


        durCol.cellFactory = Callback<TreeTableColumn<ParamItem, Long>, TreeTableCell<ParamItem, Long>> {
            object: TreeTableCell<ParamItem, Long>() {
                override fun updateItem(item: Long?, empty: Boolean) {
                    val inv = treeTableRow.item
                    // Durations are formatted with toElapsedTime; empty or null values clear both
                    // text and graphic.
                    if (empty || inv == null || item == null) {
                        graphic = null
                        text = null
                    } else {
                        text = item.toElapsedTime()
                    }
                }
            }
        }
        // Only leaf rows load parameters into the details pane; selecting a group row or clearing
        // the selection empties it at once.
        treeTable.selectionModel.selectedItemProperty().addListener { _, _, newValue ->
            if (newValue != null && newValue.isLeaf) {
                Platform.runLater {
                    val rc = newValue.value.rc
                    // Without the ViewParameters permission, or when the leaf has no rc, the pane
                    // is cleared instead.
                    if (Session.hasPermission(User.Permission.ViewParameters) && rc != null) {
                        parametersController.setData(rc.root)
                    } else {
                        parametersController.clearData()
                    }
                }
            } else {
                parametersController.clearData()
            }
        }


    }

    private fun setupListView(callDetails: UiInvocationDetails) {
        uiEntryPoints.setCellFactory { UiEntryPointsSetupListViewClosure1x1(this) }
        // Each change first sends the parameter-value overlay behind the details view.
        uiEntryPoints.selectionModel.selectedItemProperty().addListener { _, _, newValue ->
            Platform.runLater {
                uiParameterBox.toBack()
                if (newValue == null || !Session.hasPermission(User.Permission.ViewParameters)) {
                    callDetails.clearData()
                    paramsPane.children.clear()
                    paramsPane.children.add(emptyNoMethod.root)
                } else {
                    // The details view replaces the placeholder only when the placeholder is
                    // showing, so its root is added once.
                    if (paramsPane.children.contains(emptyNoMethod.root)) {
                        paramsPane.children.clear()
                        paramsPane.children.add(callDetails.root)
                    }
                    callDetails.setData(newValue.root)
                }
            }
        }
    }

    /**
     * Brings the half-height overlay in front of the table and fills it with the given text.
     */
    internal fun showParameterValue(value: String) {
        uiParameterBox.toFront()
        uiParameterValue.text = value
    }

    private fun showExecutionTree(ep: EntryPoint) {
        val executionTree = EntryPointView(rootView, ep, application)
        // Data is loaded before the view is pushed onto the perspective under the title "Execution
        // Tree".
        executionTree.loadData()
        rootView.pushView(executionTree, "Execution Tree")
    }

    override fun initialize() {
        // The parameter-value overlay is kept at half the table area's height.
        uiParameterBox.prefHeightProperty().bind(tableStackPane.heightProperty().multiply(0.5))

        this.uiAppName.text = application.name

        // The list view is the starting layout: paging, tree table and its header buttons are
        // removed until results or switchToTree bring them back.
        contentBox.children.remove(pagingBox)
        contentBox.children.remove(treeTable)
        header.children.remove(tableButtonBox)

        uiEntryPoints.placeholder = EmptyPane("NO DATA").root
        uiSort.text = currentSort.get().display

        // The arrow icon follows sortOrderAscending through the binding, so only the property
        // needs to change.
        uiOrderIcon.imageProperty().bind(Bindings.createObjectBinding({
            if (sortOrderAscending.get()) {
                Image("/img/streamline-icon-arrow-double-up@32x32.png")
            } else {
                Image("/img/streamline-icon-arrow-double-down@32x32.png")
            }
        }, sortOrderAscending))


        // Starts by accepting every entry; the search field is given this list to filter.
        val filteredList = FilteredList(rootCalls) { true }
        // Until currentSort or sortOrderAscending changes, no comparator is set, so the list keeps
        // the order of rootCalls.
        val sortedList = SortedList(filteredList)

        val searchBar = SearchField("Type to Filter Results", UiEntryPointsInitializeSearchBarClosure(filteredList))
        // Index 1 puts the search field right after the header's first child.
        header.children.add(1, searchBar.root)


        val filteredListSize = Bindings.size(filteredList)
        requestsInfo.textProperty()
                .bind(Bindings.createStringBinding({ NumberFormat.getIntegerInstance().format(filteredListSize.get()) },
                                                   filteredListSize))

        // Stats are recomputed only when the filtered count changes, which covers both new batches
        // and filter edits.
        filteredListSize.addListener { _: ObservableValue<out Number>?, _: Number?, _: Number? ->
            updateStats(filteredList)
        }

        currentSort.addListener { _: ObservableValue<out SortBy>?, _: SortBy?, _: SortBy? -> updateSortOrder(sortedList) }
        sortOrderAscending.addListener { _: ObservableValue<out Boolean>?, _: Boolean?, _: Boolean? ->
            updateSortOrder(sortedList)
        }

        uiEntryPoints.selectionModel.selectionMode = SelectionMode.SINGLE
        uiEntryPoints.items = sortedList
        // On key release with a row selected, the thread, class name and readable method of that
        // row, joined by newlines, are passed to copyEvent.
        uiEntryPoints.onKeyReleased = EventHandler { event ->
            uiEntryPoints.selectionModel.selectedItem?.let { rc ->
                copyEvent(event) { rc.thread + '\n' + rc.root.className + '\n' + rc.root.methodHumanReadable }
            }
        }
        // Clicking the reorder control flips the direction; the listener above then reapplies the
        // comparator.
        uiReorder.onMouseClicked = EventHandler {
            sortOrderAscending.set(!sortOrderAscending.get())
        }

        val uiCallDetails = UiInvocationDetails(rootView, stackPane, application,
                                                UiEntryPointsInitializeUiCallDetailsClosure(this),
                                                UiEntryPointsInitializeUiCallDetailsClosure2(this))

        // The details pane starts with the placeholder, which setupListView swaps for
        // uiCallDetails.root on the first permitted selection.
        paramsPane.children.add(emptyNoMethod.root)

        VBox.setVgrow(uiCallDetails.root, Priority.ALWAYS)
        setupListView(uiCallDetails)

        initializeTreeTableView(uiCallDetails)
    }

    /**
     * Clears the loaded calls when the view is hidden; the accumulated counters and time bounds
     * are not reset.
     */
    override fun onHidden() {
        this.rootCalls.clear()
        components.clear()
    }
}
