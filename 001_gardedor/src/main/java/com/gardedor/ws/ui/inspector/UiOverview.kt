/*
 * Builds the inspector overview screen for one application over a fixed time range: it loads an
 * FXML layout, colours the legend labels and wires five tabs whose content views are filled only
 * when a tab is first shown. investigate() pulls an index of sections from the service and, on the
 * FX thread, turns it into per-section averages for two stacked area graphs (on/off-CPU time and
 * exception percentage) plus running totals. Both graphs are sized by binding to their panes, and
 * each width change redraws the graph and rebuilds its time-axis ticks. The graphs are lazy and
 * write to injected labels when first created, so initialize() must run before investigate().
 */
package com.gardedor.ws.ui.inspector

import com.gardedor.ws.extensions.toElapsedTime
import com.gardedor.ws.extensions.toLocalDateTime
import com.gardedor.ws.extensions.toRGBA
import com.gardedor.ws.extensions.toSI
import com.gardedor.ws.extensions.toTimeString
import com.gardedor.ws.model.Application
import com.gardedor.ws.server.IndexSection
import com.gardedor.ws.service
import com.gardedor.ws.types.DurationRange
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.Perspective
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.BusyView
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.StackedAreaGraph
import com.gardedor.ws.ui.inspector.exceptions.ExceptionsView
import com.gardedor.ws.ui.inspector.grid.EntryPointsGridView
import com.gardedor.ws.ui.inspector.net.UiNetActivity
import com.gardedor.ws.ui.metrics.KVGraphView
import java.text.NumberFormat
import javafx.animation.FadeTransition
import javafx.application.Platform
import javafx.beans.property.SimpleObjectProperty
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.paint.Color
import javafx.util.Duration

/**
 * Semi-transparent (alpha 0.7) colours shared by the graph series built in investigate() and the
 * legend labels styled in initialize().
 */
internal val onCpuColor = Color.rgb(255, 38, 70, 0.7)
internal val offCpuColor = Color.rgb(56, 178, 172, 0.7)
internal val excColor = Color.rgb(244, 105, 169, 0.7)

class UiOverview(
        val app: Application,
        private val trange: TimeRange,
        private val rootView: Perspective) : View("inspector/Overview") {

    // Tab shown now; a listener added in initialize() calls switchTab on each change, and
    // re-setting the current value fires no change, so clicking the active tab label does nothing.
    private val selectedTab = SimpleObjectProperty(SubView.OVERVIEW)

    private enum class SubView {
        OVERVIEW,
        GRID,
        EXCEPTIONS,
        NET,
        KV
    }

    @FXML
    internal lateinit var uiExcBox: VBox
    @FXML
    internal lateinit var uiCpuBox: VBox
    @FXML
    private lateinit var uiAppName: Label
    @FXML
    internal lateinit var uiCurrentTime: Label
    @FXML
    internal lateinit var uiExcCurrentTime: Label
    @FXML
    private lateinit var uiTotalRoot: Label
    @FXML
    private lateinit var uiAgentsCount: Label
    @FXML
    private lateinit var uiTotalException: Label
    @FXML
    private lateinit var uiExcXAxis: StackPane
    @FXML
    internal lateinit var uiCurrentShare: Label
    @FXML
    internal lateinit var uiExc: Label
    @FXML
    private lateinit var uiKvMetrics: ListView<UiKVMetrics.KVMetric>

    @FXML
    internal lateinit var uiExcCallsCount: Label
    @FXML
    internal lateinit var uiCpuCallsCount: Label
    @FXML
    internal lateinit var uiXAxis: StackPane
    @FXML
    internal lateinit var uiCurrentDuration: Label
    @FXML
    internal lateinit var uiOnCpu: Label
    @FXML
    internal lateinit var uiOffCpu: Label
    @FXML
    private lateinit var uiCpuPane: Pane
    @FXML
    private lateinit var uiExcPane: Pane

    // Number of sections requested by investigate(); sectionWidth is the span of one section, so a
    // range of 10,000 units gives 100 per section, formatted by toElapsedTime for the width
    // labels.
    private val sectionsCount = 100
    private val sectionWidth = ((trange.to - trange.from) / sectionsCount).toElapsedTime()

    @FXML
    private lateinit var uiDurCpuWidth: Label
    @FXML
    private lateinit var uiExcWidth: Label
    private val busy = BusyView()

    // Creating the graph also writes the section width into its label, so the first access must
    // come after FXML injection; initialize() is that first access.
    private val exceptionsGraph by lazy {
        uiExcWidth.text = sectionWidth
        StackedAreaGraph(trange.from, trange.to, UiOverviewExceptionsGraphClosure2x1(this), UiOverviewExceptionsGraphClosure2x2(this))
    }

    private val cpuGraph by lazy {
        uiDurCpuWidth.text = sectionWidth
        StackedAreaGraph(trange.from, trange.to, UiOverviewCpuGraphClosure2x1(this), UiOverviewCpuGraphClosure2x2(this))
    }

    // The tab sub-views are built on first use, from switchTab when their tab is first opened.
    private val errors: ExceptionsView by lazy {
        ExceptionsView(rootView,
                app,
                trange,
                DurationRange.UNBOUNDED)
    }
    private val callsGridView: EntryPointsGridView by lazy {
        EntryPointsGridView(rootView,
                app,
                trange)
    }
    private val netActivity: UiNetActivity by lazy {
        UiNetActivity(app, trange)
    }
    @FXML
    private lateinit var uiTabLabels: HBox
    @FXML
    private lateinit var uiTabs: StackPane
    @FXML
    private lateinit var uiOverviewLabel: Label
    @FXML
    private lateinit var uiGridLabel: Label
    @FXML
    private lateinit var uiExceptionsLabel: Label
    @FXML
    private lateinit var uiNetLabel: Label
    @FXML
    private lateinit var uiKVLabel: Label

    @FXML
    private lateinit var uiOverview: StackPane
    @FXML
    private lateinit var uiOverviewBox: VBox
    @FXML
    private lateinit var uiKV: VBox
    @FXML
    private lateinit var uiKvGraph: VBox
    @FXML
    private lateinit var uiGrid: VBox
    @FXML
    private lateinit var uiExceptions: VBox
    @FXML
    private lateinit var uiNetActivity: VBox

    // Raw index sections received by investigate(), appended in the order the service returned
    // them.
    internal val indexData: MutableList<IndexSection> = mutableListOf()
    // Maps each KV metric in the list to its graph view, all created in initialize().
    private val kvMap = mutableMapOf<UiKVMetrics.KVMetric, KVGraphView>()

    override val root: Parent by fxml()

    override fun initialize() {
        uiAppName.text = app.name
        uiKvMetrics.placeholder = EmptyPane("NO KV METRICS").root
        // One graph view per metric is created up front, but its data is loaded only when the
        // metric is double-clicked.
        inspectorKVMetrics.forEach {
            val graph = KVGraphView(trange, it.key, app)
            kvMap[it] = graph
            uiKvMetrics.items.add(it)
        }

        // The busy overlay covers the overview until investigate() has rendered its data and
        // disables it.
        busy.startBusy(uiOverview, uiOverviewBox)
        uiOnCpu.style += "-fx-background-color: ${onCpuColor.toRGBA()};"
        uiOffCpu.style += "-fx-background-color: ${offCpuColor.toRGBA()};"
        uiExc.style += "-fx-background-color: ${excColor.toRGBA()};"

        // The explicit switchTab call is needed because selectedTab already starts as OVERVIEW, so
        // the listener alone would never show the first tab.
        selectedTab.addListener { _, _, newValue -> switchTab(newValue) }
        switchTab(SubView.OVERVIEW)

        uiOverviewLabel.setOnMouseClicked { selectedTab.set(SubView.OVERVIEW) }
        uiGridLabel.setOnMouseClicked { selectedTab.set(SubView.GRID) }
        uiExceptionsLabel.setOnMouseClicked { selectedTab.set(SubView.EXCEPTIONS) }
        uiNetLabel.setOnMouseClicked { selectedTab.set(SubView.NET) }
        uiKVLabel.setOnMouseClicked { selectedTab.set(SubView.KV) }

        // Cells are reused, so text and graphic are cleared on every update; without that an empty
        // cell would keep showing the previous metric's name.
        uiKvMetrics.setCellFactory {
            return@setCellFactory object : ListCell<UiKVMetrics.KVMetric?>() {
                override fun updateItem(item: UiKVMetrics.KVMetric?, empty: Boolean) {
                    super.updateItem(item, empty)

                    graphic = null
                    text = null

                    item?.let {
                        this.text = it.displayName
                    }
                }
            }
        }

        // Only a double-click opens a metric; populateData runs on each double-click, and the
        // chosen graph replaces whatever graph uiKvGraph held.
        uiKvMetrics.setOnMouseClicked {
            if (it.clickCount != 2) return@setOnMouseClicked
            val selected = uiKvMetrics.selectionModel.selectedItem ?: return@setOnMouseClicked
            val graph = kvMap[selected] ?: return@setOnMouseClicked
            graph.populateData()

            with(uiKvGraph) {
                children.clear()
                children.add(graph.root)

                VBox.setVgrow(graph.root, Priority.ALWAYS)
            }
        }

        // Binding makes the graph fill its pane; the listeners call onResize so the drawing
        // follows the new size, and width changes also rebuild the axis ticks.
        exceptionsGraph.apply {
            widthProperty().bind(uiExcPane.widthProperty())
            heightProperty().bind(uiExcPane.heightProperty())
        }

        uiExcPane.heightProperty().addListener { _, _, _ -> exceptionsGraph.onResize() }
        uiExcPane.widthProperty().addListener { _, _, newValue ->
            exceptionsGraph.onResize()
            updateAxes(newValue, uiExcXAxis, uiExcCurrentTime)
        }

        cpuGraph.apply {
            widthProperty().bind(uiCpuPane.widthProperty())
            heightProperty().bind(uiCpuPane.heightProperty())
        }
        uiCpuPane.heightProperty().addListener { _, _, _ -> cpuGraph.onResize() }
        uiCpuPane.widthProperty().addListener { _, _, newValue ->
            cpuGraph.onResize()
            updateAxes(newValue, uiXAxis, uiCurrentTime)
        }

        uiCpuPane.children.add(cpuGraph)
        uiExcPane.children.add(exceptionsGraph)
    }

    @Suppress("SameParameterValue")
    internal fun translateYLabel(yLabel: Label, y: Double, text: String) {
        yLabel.isVisible = true
        yLabel.text = text
        yLabel.translateY = y - uiCurrentDuration.height - 6
    }

    // Replaces everything in root with a title in the given colour followed by one PopupEntry per
    // pair, passing the pair's String and Int, the constant 100, the colour and the root's max
    // width minus 20.
    internal fun renderEntry(root: VBox, color: Color, title: String, entries: List<Pair<Int, String>>) {
        root.apply {
            children.clear()

            val baseColor = color.toRGBA()
            val rootBody = VBox().apply {
                spacing = 3.0
                children.add(Label(title).apply {
                    styleClass.add("description-title")
                    style = "-fx-text-fill: $baseColor;"
                })
            }

            entries.forEach {
                val uiEntry = PopupEntry(it.second,
                        it.first,
                        100,
                        baseColor,
                        maxWidth - 20)
                rootBody.children.add(uiEntry)
            }

            VBox.setVgrow(rootBody, Priority.ALWAYS)
            children.add(rootBody)
        }
    }

    private fun switchTab(selectedTab: SubView) {
        // Every tab is hidden and every label unmarked first, so exactly one tab is visible and
        // highlighted afterwards.
        uiTabs.children.forEach { it.isVisible = false }
        uiTabLabels.children.forEach { it.styleClass.remove("link-tab-selected-css") }

        val tab = when (selectedTab) {
            SubView.OVERVIEW -> Pair(uiOverview, uiOverviewLabel)

            SubView.GRID -> {
                // Grid, exceptions and net tabs are filled only while their container is empty, so
                // each sub-view is attached and asked for data once; later visits only show it
                // again.
                if (uiGrid.children.isEmpty()) {
                    uiGrid.children.add(callsGridView.root)
                    VBox.setVgrow(callsGridView.root, Priority.ALWAYS)

                    callsGridView.showMain()
                }
                Pair(uiGrid, uiGridLabel)
            }

            SubView.EXCEPTIONS -> {
                if (uiExceptions.children.isEmpty()) {
                    uiExceptions.children.add(errors.root)
                    VBox.setVgrow(errors.root, Priority.ALWAYS)
                    errors.retrieveData(app)
                }
                Pair(uiExceptions, uiExceptionsLabel)
            }
            SubView.NET -> {
                if (uiNetActivity.children.isEmpty()) {
                    uiNetActivity.children.add(netActivity.root)
                    VBox.setVgrow(netActivity.root, Priority.ALWAYS)
                    netActivity.retrieveData()
                }

                Pair(uiNetActivity, uiNetLabel)
            }

            // The KV tab is filled by the double-click handler in initialize(), not here.
            SubView.KV -> Pair(uiKV, uiKVLabel)
        }

        // Tabs share one StackPane, so the chosen one is moved to the front as well as made
        // visible.
        tab.first.toFront()
        tab.first.isVisible = true
        tab.second.styleClass.add("link-tab-selected-css")

        // The fade restarts from opacity 0 on every switch, including back to a tab that was
        // already filled.
        val transition = FadeTransition(Duration.millis(600.0), tab.first).apply {
            cycleCount = 1
            fromValue = 0.0
            toValue = 1.0
        }

        transition.playFromStart()
    }

    // Rebuilds the ticks of one time axis for the new pane width; old ticks are dropped through
    // retainAll with a closure built from currentTime before new ones are added.
    private fun updateAxes(newValue: Number, xAxis: StackPane, currentTime: Label) {
        xAxis.children.retainAll(UiOverviewUpdateAxesClosure(currentTime))

        val timeWidth = (trange.to - trange.from) / 8
        // Seven ticks split both the time range and the width into eighths, so a width of 800
        // places ticks at 100, 200 … 700 px.
        for (i in 1 until 8) {

            val xTick = Label((trange.from + (i * timeWidth)).toLocalDateTime().toTimeString()).apply {
                alignment = Pos.BASELINE_CENTER
                style = "-fx-text-fill: grey; -fx-padding: 2;"
                // center the tick label on its position
                widthProperty().addListener { _, _, newV ->
                    Platform.runLater {
                        // The label's width is known only after layout, so half of it is
                        // subtracted later to centre the tick on its position.
                        translateX -= newV.toDouble() / 2
                    }
                }
            }
            xAxis.children.add(xTick)

            xTick.translateX = (newValue.toDouble() * i) / 8
        }

        // Raised last so the freshly added ticks do not cover the current-time label.
        currentTime.toFront()
    }

    // The callback's first value is shown as the agent count and the second is the list of
    // sections; all work is moved to the FX thread because it updates graphs and labels.
    fun investigate() {
        service.pullIndex(trange, app, sectionsCount) { _, indices ->
            Platform.runLater {
                // The largest average call duration across sections sets the CPU graph's scale;
                // sections with no calls count as 0, which also avoids dividing by zero.
                val maxAvgDuration = indices.second
                        .map { if (it.nCalls > 0) (it.onCpu + it.offCpu) / it.nCalls else 0 }
                        .maxOrNull()
                        ?: 0

                // Same scale rule for the error percentage, e.g. 3 errors in 40 calls give 300 /
                // 40 for that section.
                val maxExc = indices.second
                        .map { if (it.nCalls > 0) (it.nErrors * 100) / it.nCalls else 0 }
                        .maxOrNull()
                        ?: 0

                val onCpuData = StackedAreaGraph.Serie(onCpuColor)
                val offCpuData = StackedAreaGraph.Serie(offCpuColor)
                val exceptionsData = StackedAreaGraph.Serie(excColor)

                var totalRoot = 0L
                var totalExceptions = 0L

                indices.second.forEach {
                    totalRoot += it.nCalls
                    totalExceptions += it.nErrors

                    if (it.nCalls > 0) {
                        val avgDur = (it.onCpu + it.offCpu) / it.nCalls
                        val avgOnCpu = it.onCpu / it.nCalls
                        // Off-CPU is derived as the difference so the two stacked values always
                        // add up to avgDur, even when each division rounds.
                        val avgOffCpu = avgDur - avgOnCpu

                        onCpuData.data.add(avgOnCpu)
                        offCpuData.data.add(avgOffCpu)
                        exceptionsData.data.add((it.nErrors * 100) / it.nCalls)
                    } else {
                        // Zeros keep one point per section in every series, so points stay aligned
                        // with the sections along the time axis.
                        onCpuData.data.add(0)
                        offCpuData.data.add(0)
                        exceptionsData.data.add(0)
                    }
                }
                indexData.addAll(indices.second)

                cpuGraph.setData(maxAvgDuration, listOf(offCpuData, onCpuData))
                exceptionsGraph.setData(maxExc, listOf(exceptionsData))

                uiAgentsCount.text = NumberFormat.getIntegerInstance().format(indices.first)
                uiTotalRoot.text = totalRoot.toSI()
                uiTotalException.text = NumberFormat.getIntegerInstance().format(totalExceptions)

                // The busy overlay is removed only after both graphs and all totals are set.
                busy.disable(uiOverview)
            }
        }
    }

    // Releases the grid and exceptions sub-views when the overview is hidden.
    override fun onHidden() {
        callsGridView.onDestroy()
        errors.onDestroy()
    }
}
