/*
 * Fetches a call grid for one application over a time range and draws it as a heat map that the
 * user can filter and drill into. internalQuery asks the service for a list of GridCell per
 * instance, reset and renderAgentsList cache that result, and renderData sums the cells of the
 * ticked instances into currentSections and draws one coloured StackPane per non-empty cell. Cells
 * are kept row-major, index = durationRow * HEATMAP_SECTIONS + timeColumn, and row 0 is drawn at
 * the bottom. Row toggles, instance checkboxes, grid-type radios and resizes only redraw cached
 * data, while reload and the shift popups run a new query. onDestroy removes the resize listeners
 * that showMain adds.
 */
package com.gardedor.ws.ui.inspector.grid

import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.extensions.toElapsedTime
import com.gardedor.ws.extensions.toRGBA
import com.gardedor.ws.extensions.toSI
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.GridCell
import com.gardedor.ws.server.TopMethodsPredicate
import com.gardedor.ws.service
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.Perspective
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.BusyView
import com.gardedor.ws.ui.common.TopElement
import com.gardedor.ws.ui.components.PopupMenu
import com.gardedor.ws.ui.components.TimeRangeField
import com.gardedor.ws.ui.noDataView
import com.jfoenix.controls.JFXToggleButton
import java.text.NumberFormat
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import javafx.fxml.FXML
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.geometry.VPos
import javafx.scene.Group
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.OverrunStyle
import javafx.scene.control.RadioButton
import javafx.scene.control.ScrollPane
import javafx.scene.control.Spinner
import javafx.scene.control.SpinnerValueFactory
import javafx.scene.input.MouseEvent
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle
import kotlin.math.pow

/**
 * Sections per axis; it is both the grid size sent to pullCallsGrid and the stride that turns a
 * cell index into a column and a row.
 */
const val HEATMAP_SECTIONS: Int = 20
/**
 * Starting value of the section-size spinner; the spinner's upper bound is MAX_DURATION_SECS *
 * 1000, so its values are milliseconds.
 */
const val HEATMAP_DURATION_WIDTH_DEFAULT_MS = 2000

/**
 * Heat map of the application's entry points: time sections on the x axis, duration sections on the y axis.
 */
class EntryPointsGridView(
        private val rootView: Perspective,
        private val app: Application,
        trange: TimeRange) : View("grid/EntryPointsGrid") {

    /**
     * Chooses the metric behind each cell's colour, opacity and label, and which query
     * generateCellDetails runs when a cell is clicked.
     */
    enum class GridType {
        CALLS,
        EXCEPTIONS,
        OFF_CPU
    }

    @FXML private lateinit var rootPane: StackPane
    @FXML private lateinit var heatBoxStackPane: StackPane
    @FXML private lateinit var heatBox: VBox
    @FXML private lateinit var heatPane: Pane
    @FXML private lateinit var switchBox: GridPane
    @FXML private lateinit var uiInstances: ListView<ApplicationInstance>
    @FXML private lateinit var uiTimeRange: Label
    @FXML private lateinit var sectionDetails: VBox
    @FXML private lateinit var tstampFrom: Label
    @FXML private lateinit var tstampTo: Label
    @FXML private lateinit var durFrom: Label
    @FXML private lateinit var durTo: Label
    @FXML private lateinit var callsCount: Label
    @FXML private lateinit var callsShare: Label
    /**
     * Its value is sent as the section size on each query, so a change only takes effect on the
     * next reload or shift.
     */
    @FXML private lateinit var sectionSize: Spinner<Int>
    @FXML private lateinit var callsGridRadio: RadioButton
    @FXML private lateinit var excGridRadio: RadioButton
    @FXML private lateinit var offGridRadio: RadioButton

    /**
     * Range used by every query; the shift popups replace it, and the listener added in initialize
     * keeps uiTimeRange's text in step.
     */
    internal val currentTimeRange: ObjectProperty<TimeRange> = SimpleObjectProperty(trange)

    /**
     * Gap in pixels between cells, also subtracted from each cell's width and height.
     */
    private val sectionsPadding = 2.0
    private val busy = BusyView()
    /**
     * Summed cells in row-major order; reset sets its size and each cell's ranges from the first
     * instance's list, and rebuildCurrentSections refills the counters before each draw.
     */
    private val currentSections: MutableList<Cell> = mutableListOf()
    /**
     * Last query result per instance; null before the first response and after onDestroy, which
     * makes renderData return at once.
     */
    private var originalMap: Map<ApplicationInstance, List<GridCell>>? = null
    /**
     * Total nCalls per instance over all its cells, shown in that instance's list row.
     */
    private val sumMap = mutableMapOf<ApplicationInstance.Id, Long>()
    /**
     * Ids of the ticked instances; only their cells are summed, and only they are passed to the
     * cell-details queries.
     */
    private val displayedAgents = mutableSetOf<ApplicationInstance.Id>()
    private val toggles = mutableListOf<JFXToggleButton>()
    private val currentGridType = SimpleObjectProperty(GridType.CALLS)
    /**
     * Sum of sumMap over the displayed instances, the denominator of the call share shown on
     * hover.
     */
    private var currentSum = 0L

    /**
     * Kept as a single instance so that onDestroy can remove exactly the listener that showMain
     * added.
     */
    private val resizeListener = ChangeListener<Number> { _, _, _ -> renderData() }

    /**
     * Built on first use with one item per TimeRangeField.Range; each item shifts the range by
     * that amount and queries again.
     */
    private val leftShiftPopup by lazy {
        PopupMenu().apply {
            TimeRangeField.Range.values().forEach { selected ->
                addMenuItem(selected.title) { EntryPointsGridViewLeftShiftPopupClosure2x1x1x1(this@EntryPointsGridView, selected)() }
            }
        }
    }

    /**
     * Same items as the left popup, but the closure clamps the shifted range so that it never ends
     * after the present.
     */
    private val rightShiftPopup by lazy {
        PopupMenu().apply {
            TimeRangeField.Range.values().forEach { selected ->
                addMenuItem(selected.title) { EntryPointsGridViewRightShiftPopupClosure2x1x1x1(this@EntryPointsGridView, selected)() }
            }
        }
    }

    override val root: Parent by fxml()

    override fun initialize() {
        sectionSize.valueFactory = SpinnerValueFactory.IntegerSpinnerValueFactory(1, AppConfiguration.MAX_DURATION_SECS * 1000, HEATMAP_DURATION_WIDTH_DEFAULT_MS)
        // Text reaches the value factory only when the whole string is digits, otherwise it
        // reverts: typing "15a" after "15" restores "15", while "1500" sets the value to 1500.
        sectionSize.editor.textProperty().addListener { _, oldValue, newValue ->
            if (newValue == null || newValue.trim().isEmpty() || !Regex("\\d+").matches(newValue)) {
                sectionSize.editor.text = oldValue
            } else {
                sectionSize.valueFactory.value = newValue.toInt()
            }
        }
        // The hover panel stays hidden until the mouse enters an enabled cell.
        sectionDetails.isVisible = false

        (0 until HEATMAP_SECTIONS).forEach { row ->
            val tb = JFXToggleButton().apply {
                isSelected = true
                size = 6.0
            }
            // Flipping a toggle enables or disables the HEATMAP_SECTIONS cells of that row and
            // redraws.
            tb.selectedProperty().addListener { _, _, newValue -> switchSection(row, newValue) }
            toggles.add(tb)
            val pane = VBox().apply {
                maxHeight = Double.MAX_VALUE
                alignment = Pos.CENTER
                children.add(tb)
            }
            switchBox.children.add(pane)
            GridPane.setValignment(pane, VPos.CENTER)
            GridPane.setVgrow(pane, Priority.ALWAYS)
            GridPane.setColumnIndex(pane, 0)
            // Grid rows count from the top, so toggle 0 goes in the last row, next to duration row
            // 0, which renderData draws at the bottom.
            GridPane.setRowIndex(pane, HEATMAP_SECTIONS - 1 - row)
        }

        // Any radio change maps the selection to a GridType, falling back to CALLS, and redraws
        // from cached data without a query.
        callsGridRadio.toggleGroup.selectedToggleProperty().addListener { _, _, _ ->
            currentGridType.set(when {
                excGridRadio.isSelected -> GridType.EXCEPTIONS
                offGridRadio.isSelected -> GridType.OFF_CPU
                else -> GridType.CALLS
            })
            renderData()
        }

        // Each list row asks makeAgentCell for its graphic.
        uiInstances.setCellFactory { EntryPointsGridViewInitializeClosure5x1(this) }
        currentTimeRange.addListener { _, _, newValue -> showTimeRange(newValue) }
        // The listener fires only on a change, so the starting range is written here once.
        showTimeRange(currentTimeRange.get())
    }

    private fun showTimeRange(timeRange: TimeRange) {
        uiTimeRange.text = "${timeRange.from.toTimeDateString()} - ${timeRange.to.toTimeDateString()}"
    }

    /**
     * Any later width or height change of heatBox redraws the map; the first query starts here.
     */
    fun showMain() {
        heatBox.widthProperty().addListener(resizeListener)
        heatBox.heightProperty().addListener(resizeListener)
        internalQuery()
    }

    @FXML fun reloadGrid() {
        internalQuery()
    }

    @FXML fun shiftLeft(ev: MouseEvent) {
        // The handler must be attached to a StackPane; any other source type throws
        // ClassCastException.
        val source = ev.source as StackPane
        // Hiding first and deferring to the FX thread reopens the popup anchored at the clicked
        // pane even when it is already showing.
        Platform.runLater {
            leftShiftPopup.hide()
            leftShiftPopup.show(source, PopupMenu.HPosition.RIGHT)
        }
    }

    @FXML fun shiftRight(ev: MouseEvent) {
        val source = ev.source as StackPane
        Platform.runLater {
            rightShiftPopup.hide()
            rightShiftPopup.show(source, PopupMenu.HPosition.LEFT)
        }
    }

    /**
     * The busy overlay and disabled switches stay until the callback arrives.
     */
    internal fun internalQuery() {
        busy.startBusy(heatBoxStackPane, heatBox)
        switchBox.isDisable = true
        // Re-selecting the toggles fires switchSection for each one that was off, so every row is
        // enabled again before new data arrives.
        toggles.forEach { it.isSelected = true }
        // Sends the range, the application, the grid size and the spinner's millisecond value; the
        // callback receives one cell list per instance.
        service.pullCallsGrid(currentTimeRange.get(), app, HEATMAP_SECTIONS, sectionSize.value) { _, map: Map<ApplicationInstance, List<GridCell>> ->
            Platform.runLater {
                busy.endBusy(heatBoxStackPane, heatBox)
                // reset runs before the empty check, so an empty result also replaces the cached
                // data and clears the instance list.
                reset(map)
                if (map.isEmpty()) {
                    heatPane.children.clear()
                    // With no data the pane shows only the placeholder and the row switches stay
                    // disabled.
                    noDataView(heatPane)
                } else {
                    switchBox.isDisable = false
                    renderData()
                }
            }
        }
    }

    /**
     * Caches the map and rebuilds currentSections from the first instance's cells, keeping only
     * their time and duration ranges; counters stay at their initial values until
     * rebuildCurrentSections.
     */
    private fun reset(map: Map<ApplicationInstance, List<GridCell>>) {
        originalMap = map
        currentSections.clear()
        // Layout comes from the first instance; the cell at the same index in every other instance
        // is later summed into it.
        map.values.firstOrNull()?.forEach { s ->
            currentSections.add(Cell(s.timeRange, s.durRange))
        }
        renderAgentsList(map)
    }

    private fun renderAgentsList(map: Map<ApplicationInstance, List<GridCell>>) {
        sumMap.clear()
        displayedAgents.clear()
        // An instance with cell counts 3, 0 and 7 gets 10.
        map.forEach { (instance, cells) -> sumMap[instance.id] = cells.sumOf { it.nCalls } }
        // Sorted by instanceName, and every instance starts ticked.
        val instances = map.keys.sortedWith(EntryPointsGridViewRenderAgentsListInlinedSortedByClosure())
        displayedAgents.addAll(instances.map { it.id })
        uiInstances.items.setAll(instances)
    }

    private fun switchSection(rowIndex: Int, enabled: Boolean) {
        // Row r covers indexes r * HEATMAP_SECTIONS up to, but not including, the next row's
        // start; row 2 with 20 sections is 40..59. Disabling keeps a cell's counters and only
        // changes its colour, its hover and click handling, and whether it counts towards the
        // maximum.
        val min = HEATMAP_SECTIONS * rowIndex
        val max = min + HEATMAP_SECTIONS
        currentSections.filterIndexed { i, _ -> i in min until max }.forEach { it.enabled = enabled }
        renderData()
    }

    /**
     * Zeroes every counter, then re-sums the displayed instances' cells by index, skipping cells
     * with no calls and indexes past currentSections.
     */
    private fun rebuildCurrentSections() {
        currentSections.forEach {
            it.nCalls = 0
            it.nErrors = 0
            it.totalCalls = 0
            it.totalExceptions = 0
            it.onCpu = 0
            it.nDur = 0
            it.offCpuAvg = 0.0
            it.step = 0
        }
        currentSum = sumMap.filter { it.key in displayedAgents }.values.sum()
        originalMap?.filter { it.key.id in displayedAgents }?.forEach { (_, cells) ->
            cells.withIndex().forEach { (idx, s) ->
                if (s.nCalls > 0 && idx < currentSections.size) {
                    val hm = currentSections[idx]
                    hm.nCalls += s.nCalls
                    hm.nErrors += s.nErrors
                    hm.totalCalls += s.totalCalls
                    hm.totalExceptions += s.totalExceptions
                    hm.nDur += s.nDur
                    hm.onCpu += s.onCpu
                    // step counts the instances that added to this cell and is the divisor below;
                    // off-CPU averages of 10 and then 20 give 10, then (1 * 10 + 20) / 2 = 15.
                    hm.step++
                    // running mean of the per-instance off-CPU averages
                    hm.offCpuAvg = ((hm.step - 1) * hm.offCpuAvg + s.offAvg) / hm.step
                }
            }
        }
    }

    private fun renderData() {
        // Nothing is drawn before the first non-empty result; otherwise the pane is rebuilt from
        // scratch on every call.
        if (originalMap.isNullOrEmpty()) return
        heatPane.children.clear()
        rebuildCurrentSections()
        heatPane.prefWidth = heatBox.width
        heatPane.prefHeight = heatBox.height
        val hd = heatPane.prefHeight
        // A 420 px pane gives w = 420 / 20 - 2 = 19.
        val w = heatPane.prefWidth / HEATMAP_SECTIONS - sectionsPadding
        val h = hd / HEATMAP_SECTIONS - sectionsPadding
        // Maximum over enabled cells only, so disabling a busy row rescales the blue of the
        // others; 0 when every cell is disabled.
        val maxCnt = currentSections.filter { it.enabled }.maxOfOrNull { it.nCalls } ?: 0L
        val gr = Group()
        currentSections.withIndex().forEach { (index, s) ->
            val ix = index % HEATMAP_SECTIONS
            // Index 45 gives ix = 5 and iy = 2.
            val iy = (index - ix) / HEATMAP_SECTIONS
            // Exception mode skips cells without errors; the other modes skip cells without calls.
            val cnt = if (currentGridType.get() == GridType.EXCEPTIONS) s.nErrors else s.nCalls
            if (cnt > 0L) {
                val r = renderSection(s, maxCnt, w, h)
                // With w = 19, column 3 sits at 3 * 21 + 2 = 65.
                r.layoutX = ix * (w + sectionsPadding) + sectionsPadding
                // Y is measured up from the bottom: with hd = 420 and h = 19, row 0 is at 420 - 21
                // + 2 = 401 and row 19 at 2.
                r.layoutY = hd - (iy + 1) * (h + sectionsPadding) + sectionsPadding
                gr.children.add(r)
            }
        }
        heatPane.children.add(gr)
    }

    /**
     * Share of nDur not on CPU: nDur 200 with onCpu 150 gives 0.25; 0 when the cell has no
     * durations.
     */
    private fun offCpuShare(s: Cell): Double = if (s.nDur > 0) (s.nDur - s.onCpu).toDouble() / s.nDur else 0.0

    private fun renderSection(s: Cell, maxCalls: Long, w: Double, h: Double): Node {
        val exShare = s.nErrors.toDouble() / s.nCalls
        // Exceptions use the error fraction, calls use the ratio to the largest enabled cell,
        // off-CPU uses the share cubed, so 0.5 becomes 0.125 and only heavy off-CPU cells stand
        // out.
        val op = when (currentGridType.get()) {
            GridType.EXCEPTIONS -> exShare
            GridType.CALLS -> s.nCalls.toDouble() / maxCalls
            else -> offCpuShare(s).pow(3.0)
        }
        // Kept within 0.04 to 1.0, so even a cell with a tiny share is faintly tinted.
        val opacity = op.coerceIn(0.04, 1.0)
        // Disabled cells are light grey whatever their values.
        val color = if (!s.enabled) Color.web("#f2f2f2") else {
            when (currentGridType.get()) {
                GridType.EXCEPTIONS -> Color(1.0, 0.0, 0.0, opacity)
                GridType.CALLS -> Color(0.0, 0.0, 1.0, opacity)
                else -> Color(0x38 / 255.0, 0xB2 / 255.0, 0xAC / 255.0, opacity)
            }
        }
        val text = when (currentGridType.get()) {
            GridType.EXCEPTIONS -> "%.2f".format(exShare * 100)
            GridType.CALLS -> s.nCalls.toSI()
            else -> "%.2f".format(100 * offCpuShare(s))
        }
        // Grey text on pale or disabled cells, white text on strong colour.
        val textColor = if (opacity < 0.5 || !s.enabled) "#9A9A9A" else "white"
        val label = Label(text).apply { style = "-fx-font-size: 12px; -fx-text-fill: $textColor" }
        val r = Rectangle(w, h, Color.TRANSPARENT)
        val pane = StackPane().apply {
            alignment = Pos.CENTER
            children.addAll(r, label)
            prefWidth = w
            prefHeight = h
            styleClass.add("sectionCss")
            style = "-fx-background-color: ${color.toRGBA()}"
        }
        // Only enabled cells show details on hover or open the dialog on click.
        if (s.enabled) {
            pane.setOnMouseEntered { onSectionHover(s) }
            pane.setOnMouseExited { onSectionHover(null) }
            pane.setOnMouseClicked { generateCellDetails(s) }
        }
        return pane
    }

    /**
     * Passing null hides the panel; a cell fills it with its ranges, count and share.
     */
    private fun onSectionHover(s: Cell?) {
        sectionDetails.isVisible = s != null
        if (s != null) {
            tstampFrom.text = s.timeRange.from.toTimeDateString()
            tstampTo.text = s.timeRange.to.toTimeDateString()
            callsCount.text = NumberFormat.getIntegerInstance().format(s.nCalls)
            // 250 calls out of 10,000 shows as "2.50 %".
            val share = if (currentSum > 0) s.nCalls * 100.0 / currentSum else 0.0
            callsShare.text = "%.2f %%".format(share)
            durFrom.text = s.durRange.from.toLong().toElapsedTime()
            durTo.text = s.durRange.to.toLong().toElapsedTime()
        }
    }

    private fun generateCellDetails(s: Cell) {
        // toSet copies the set, so ticking checkboxes after the click does not change the
        // instances used by these queries.
        val agents = displayedAgents.toSet()
        // The dialog opens before any result arrives; the closures fill its body later on the FX
        // thread.
        val dialog = CellDetailsView(rootPane, rootView, app, agents, s.timeRange, s.durRange)
        when (currentGridType.get()) {
            GridType.OFF_CPU -> {
                dialog.setTitle("Top On-CPU and Off-CPU Methods")
                // Off-CPU mode sends two queries, each with its own closure that sets the dialog
                // body.
                service.findTopMethods(app, agents, s.timeRange, s.durRange, TopMethodsPredicate.ON_CPU, EntryPointsGridViewGenerateCellDetailsClosure(dialog, this))
                service.findTopMethods(app, agents, s.timeRange, s.durRange, TopMethodsPredicate.OFF_CPU, EntryPointsGridViewGenerateCellDetailsClosure2(dialog, this))
            }
            GridType.EXCEPTIONS -> {
                dialog.setTitle("Top Exceptions")
                // The clicked cell goes to the closure so that exception totals can be divided by
                // its totalExceptions.
                service.pullTopExceptions(app, agents, s.timeRange, s.durRange, true, EntryPointsGridViewGenerateCellDetailsClosure3(dialog, this, s))
            }
            else -> {
                dialog.setTitle("Top Methods")
                // The clicked cell goes to the closure so that method counts can be divided by its
                // nCalls.
                service.findTopMethods(app, agents, s.timeRange, s.durRange, TopMethodsPredicate.COUNT, EntryPointsGridViewGenerateCellDetailsClosure4(dialog, this, s))
            }
        }
        dialog.show()
    }

    /**
     * Lists elements largest share first, each row a tinted bar sized by its share behind the
     * name, the description and a percentage.
     */
    internal fun buildCellDetailsView(elements: List<TopElement>): Parent {
        val list = VBox().apply {
            spacing = 3.0
            padding = Insets(3.0)
        }
        elements.sortedWith(EntryPointsGridViewClosure()).forEach { e ->
            val share = e.share.coerceIn(0.0, 1.0)
            val bar = HBox().apply {
                style = "-fx-background-color: rgba(84,186,255,0.2)"
            }
            val main = Label(e.main).apply {
                textOverrun = OverrunStyle.CENTER_ELLIPSIS
                style = "-fx-font-family: 'Roboto Mono'; -fx-font-size: 12px;"
            }
            val description = Label(e.description).apply {
                textOverrun = OverrunStyle.CENTER_ELLIPSIS
                style = "-fx-font-size: 11px; -fx-text-fill: grey;"
            }
            // In an English locale a share of 0.256 shows as "26%".
            val count = Label(NumberFormat.getPercentInstance().format(e.share))
            val texts = VBox(main, description)
            val row = HBox(6.0, texts, count).apply {
                alignment = Pos.CENTER_LEFT
                padding = Insets(3.0)
            }
            HBox.setHgrow(texts, Priority.ALWAYS)
            val entry = StackPane(bar, row).apply { alignment = Pos.CENTER_LEFT }
            // the background bar's width reflects the element's share
            bar.maxWidthProperty().bind(entry.widthProperty().multiply(share))
            list.children.add(entry)
        }
        return ScrollPane(list).apply {
            isFitToWidth = true
        }
    }

    /**
     * Builds one instance's list row: a visibility checkbox, the name and its total call count.
     */
    internal fun makeAgentCell(name: String, id: ApplicationInstance.Id): Node {
        val visibility = CheckBox().apply {
            // The tick reflects displayedAgents at the time the list cell is built.
            isSelected = id in displayedAgents
            style = "-fx-background-color: transparent"
        }
        // Toggling changes which instances are summed and redraws without a new query.
        visibility.selectedProperty().addListener { _, _, newValue ->
            if (newValue) displayedAgents.add(id) else displayedAgents.remove(id)
            renderData()
        }
        val nameBox = HBox(Label(name).apply { textOverrun = OverrunStyle.CENTER_ELLIPSIS }).apply {
            alignment = Pos.CENTER_LEFT
            padding = Insets(3.0)
            maxWidth = Double.POSITIVE_INFINITY
        }
        // Shows 0 when the id has no entry in sumMap.
        val countBox = HBox(Label(NumberFormat.getIntegerInstance().format(sumMap[id] ?: 0L))).apply {
            alignment = Pos.CENTER_RIGHT
            padding = Insets(3.0)
        }
        HBox.setHgrow(nameBox, Priority.ALWAYS)
        return HBox(6.0, visibility, nameBox, countBox).apply {
            alignment = Pos.CENTER_LEFT
        }
    }

    /**
     * After this, renderData returns at once because originalMap is null.
     */
    fun onDestroy() {
        heatBox.widthProperty().removeListener(resizeListener)
        heatBox.heightProperty().removeListener(resizeListener)
        currentSections.clear()
        originalMap = null
        displayedAgents.clear()
        sumMap.clear()
    }
}
