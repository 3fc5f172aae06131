/*
 * Shows a graph of one method's executions over a time range, per application instance and summed
 * over all of them, with hover readouts, metric toggles and image export. The constructor turns
 * the per-instance lists into per-series maxima plus an index-by-index total, then builds a Graph
 * whose hover callback moves the readout labels. initialize() wires the FXML controls after
 * loading: checkboxes and the instance combo write into the GraphOptions object shared with the
 * Graph, then call onResize() to redraw. A right-click only sets a flag; the next click on the
 * pane opens the export menu.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.extensions.makeScreenshot
import com.gardedor.ws.extensions.toElapsedTime
import com.gardedor.ws.extensions.toLocalDateTime
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.extensions.toTimeString
import com.gardedor.ws.model.AGENTS
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.MethodExecution
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.saveFile
import java.io.File
import java.text.NumberFormat
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/**
 * Key under which the constructor stores the series summed over all instances, and the id of the
 * combo's first entry.
 */
internal val ALL_AGENTS = ApplicationInstance.Id(0)

@Suppress("MemberVisibilityCanBePrivate")
class MethodGraphView(val timeRange: TimeRange,
    private val method: String,
    private val clazz: String,
    private val data: Map<ApplicationInstance.Id, List<MethodExecution>>
) : View("kv/MethodMetricGraph") {

    @FXML
    internal lateinit var rootPane: StackPane

    @FXML
    private lateinit var graphPane: Pane

    @FXML
    private lateinit var methodSymbol: Label

    @FXML
    private lateinit var classSymbol: Label

    @FXML
    private lateinit var maxDuration: CheckBox

    @FXML
    private lateinit var execCount: CheckBox

    @FXML
    private lateinit var excCount: CheckBox

    @FXML
    private lateinit var uiXAxis: StackPane

    @FXML
    internal lateinit var uiCurrentTime: Label

    @FXML
    private lateinit var uiCurrentDuration: Label


    @FXML
    private lateinit var uiCount: Label

    @FXML
    private lateinit var uiAvg: Label

    @FXML
    private lateinit var uiMax: Label

    @FXML
    private lateinit var agentsCombo: ComboBox<AgentComboElement>

    // Null until the first export; after that, the folder of the last saved image, reused as the
    // dialog's starting folder.
    private var imagesOutputDirectory: File? = null

    private val graph: Graph
    // This same object is handed to Graph, so the listeners in initialize() change what Graph
    // draws by mutating it.
    private val graphOptions: Graph.GraphOptions = Graph.GraphOptions()

    // Set when a context menu is requested and cleared by the next mouse click, which then shows
    // the menu.
    private var contextMenuRequested = false

    init {
        val agentsData = mutableMapOf<ApplicationInstance.Id, AgentExecutions>()
        val total = mutableListOf<MethodExecution>()

        data.forEach { (aid, l) ->
            var maxDuration = 0L
            var maxAvgDuration = 0L
            var maxTotalCounts = 0L
            var maxTotalExceptions = 0L

            // Lists are summed bucket by bucket by position. Each list is walked from index 0, so
            // a missing total bucket is always the next one to append. Example: A = [(dur 10,
            // count 2), (dur 5, count 1)], B = [(dur 3, count 4)] gives total[0] with duration 13
            // and count 6, while total[1] holds only A's values.
            l.forEachIndexed { index, methodExecution ->
                val mx = total.getOrElse(index) {
                    // The bucket's range comes from the first instance list long enough to reach
                    // this index.
                    MethodExecution(
                        range = methodExecution.range
                    ).also { total.add(it) }
                }
                mx.totalDuration += methodExecution.totalDuration
                mx.maxDuration = mx.maxDuration.coerceAtLeast(methodExecution.maxDuration)
                mx.totalExceptions += methodExecution.totalExceptions
                mx.totalCount += methodExecution.totalCount

                // Per-instance peaks, stored with that instance's series.
                maxDuration = maxDuration.coerceAtLeast(methodExecution.maxDuration)
                maxAvgDuration = maxAvgDuration.coerceAtLeast(methodExecution.average)
                maxTotalCounts = maxTotalCounts.coerceAtLeast(methodExecution.totalCount)
                maxTotalExceptions = maxTotalExceptions.coerceAtLeast(methodExecution.totalExceptions)
            }

            agentsData[aid] = AgentExecutions(
                maxDuration,
                maxAvgDuration,
                maxTotalCounts,
                maxTotalExceptions,
                l
            )
        }

        // Throws IllegalArgumentException when data is empty or every list is empty, so the view
        // cannot be built without at least one bucket.
        require (total.isNotEmpty())

        // Peaks of the summed series, which can exceed any single instance's peaks for counts and
        // durations.
        val maxDuration = total.maxByOrNull { it.maxDuration }?.maxDuration ?: 0L
        val maxAvgDuration = total.maxByOrNull { it.average }?.average ?: 0L
        val maxTotalCounts = total.maxByOrNull { it.totalCount }?.totalCount ?: 0L
        val maxTotalExceptions = total.maxByOrNull { it.totalExceptions }?.totalExceptions ?: 0L

        // Aggregated series over all instances
        agentsData[ALL_AGENTS] = AgentExecutions(
            maxDuration,
            maxAvgDuration,
            maxTotalCounts,
            maxTotalExceptions,
            total
        )

        // Hover callback: x and y locate the pointer, and each spot is null when that series has
        // no point to annotate.
        graph = Graph(timeRange.from, timeRange.to, graphOptions, agentsData, { x, time, y, duration, countSpot, avgSpot, maxSpot ->

            uiCurrentTime.text = time.toTimeDateString()
            // Flips the time label to the left of the pointer when it would overflow the axis.
            // Example: x 700, label 120 wide, axis 800 gives 820 > 800, so translateX becomes 580.
            uiCurrentTime.translateX = x + (if (uiCurrentTime.width + x > uiXAxis.width) {
                -uiCurrentTime.width
            } else {
                0.0
            })

            uiCurrentDuration.text = duration.toElapsedTime(true)
            uiCurrentDuration.translateY = y - uiCurrentDuration.height / 2

            // Stacks the visible labels in the order max, avg, count. Each one is pushed down by
            // the height of those shown above it plus 2 px, so they do not overlap when spots
            // coincide.
            var yOffset = 0.0

            uiMax.isVisible = maxSpot != null
            if (maxSpot != null) {
                uiMax.text = maxSpot.v.toElapsedTime(true)
                uiMax.translateX = maxSpot.x + 18
                uiMax.translateY = maxSpot.y + yOffset
                yOffset += uiMax.height + 2
            }

            uiAvg.isVisible = avgSpot != null
            if (avgSpot != null) {
                uiAvg.text = avgSpot.v.toElapsedTime(true)
                uiAvg.translateX = avgSpot.x + 18
                uiAvg.translateY = avgSpot.y + yOffset
                yOffset += uiAvg.height + 2
            }

            uiCount.isVisible = countSpot != null
            if (countSpot != null) {
                // Formats the count as an integer with the default locale's grouping.
                uiCount.text = NumberFormat.getIntegerInstance().format(countSpot.v)
                uiCount.translateX = countSpot.x + 18
                uiCount.translateY = countSpot.y + yOffset
            }
        })
    }

    override val root: Parent by fxml()

    override fun initialize() {

        agentsCombo.items.add(AgentComboElement(ALL_AGENTS, "ALL INSTANCES"))
        // Instances without an entry in AGENTS get no combo entry, though their executions are
        // still part of the summed series.
        agentsCombo.items.addAll(data.keys.mapNotNull { a -> AGENTS[a]?.let { AgentComboElement(a, it.name) }})
        // The selection listener is added further down, so this first selection does not reach
        // graphOptions.
        agentsCombo.selectionModel.selectFirst()

        methodSymbol.text = method
        classSymbol.text = clazz

        graph.widthProperty()?.bind(graphPane.widthProperty())
        graph.heightProperty()?.bind(graphPane.heightProperty())

        // Any size change of the pane triggers a redraw.
        graphPane.widthProperty().addListener { _, _, _ -> graph.onResize() }
        graphPane.heightProperty().addListener { _, _, _ -> graph.onResize() }

        maxDuration.selectedProperty().addListener { _, _, newValue ->
            graphOptions.showMaxGraph = newValue
            graph.onResize()
        }
        execCount.selectedProperty().addListener { _, _, newValue ->
            graphOptions.showCounts = newValue
            graph.onResize()
        }
        excCount.selectedProperty().addListener { _, _, newValue ->
            graphOptions.showExceptions = newValue
            graph.onResize()
        }
        agentsCombo.selectionModel.selectedItemProperty().addListener { _, _, newValue ->
            graphOptions.currentDataSelection = newValue.id
            graph.onResize()
        }

        graphPane.children.add(graph)
        VBox.setVgrow(graph, Priority.ALWAYS)

        val ctx = setupContextMenu()

        // Every click hides the menu first. The menu is reopened only when a context-menu request
        // came before this click, deferred with runLater to the click's screen position.
        graphPane.setOnMouseClicked { event ->
            ctx.hide()

            if (contextMenuRequested) {
                contextMenuRequested = false
                Platform.runLater { ctx.show(graphPane, event.screenX, event.screenY) }
            }
        }
        graphPane.setOnContextMenuRequested { contextMenuRequested = true }

        // Rebuilds the tick labels on each width change after removing the old ones. It places 7
        // ticks at the eighths of the range. Example: range 0 to 8000 gives timeWidth 1000 and
        // ticks at 1000 to 7000, and with a width of 800 tick i sits at i * 100 px.
        graphPane.widthProperty().addListener { _, _, newValue ->
            uiXAxis.children.retainAll(MethodGraphViewInitializeClosure10x1(this))

            val timeWidth = (timeRange.to - timeRange.from) / 8

            for (i in 1..7) {
                val xTick = Label((timeRange.from + i * timeWidth).toLocalDateTime().toTimeString())
                xTick.alignment = Pos.BASELINE_CENTER
                xTick.style = "-fx-text-fill: grey; -fx-padding: 2;"
                // Once a tick's width is known, it is shifted left by half of it to centre it on
                // its position.
                xTick.widthProperty().addListener { _, _, newV -> Platform.runLater { xTick.translateX -= newV.toDouble() / 2 } }

                uiXAxis.children.add(xTick)
                xTick.translateX = i * newValue.toDouble() / 8
            }
            // Keeps the hover time label drawn above the freshly added ticks.
            uiCurrentTime.toFront()
        }
    }

    private fun setupContextMenu(): ContextMenu {
        val ctx = ContextMenu()
        ctx.isAutoHide = true
        ctx.isHideOnEscape = true

        val menu = MenuItem("Save Image as...")
        menu.setOnAction { exportChartItemAction() }

        ctx.items.addAll(menu)
        return ctx
    }

    // Remembers the chosen file's folder for the next export. The file name gets ".png" appended
    // unless it already ends in "png": "chart" becomes "chart.png" and "chart.png" stays as is.
    private fun exportChartItemAction() {
        saveFile(title = "Image export", initialDirectory = imagesOutputDirectory) { file ->
            imagesOutputDirectory = file.parentFile

            val input = if (file.name.endsWith("png")) {
                file
            } else {
                File(file.absolutePath + ".png")
            }
            graphPane.makeScreenshot(input, MethodGraphViewExportChartItemActionClosure1x1(this))
        }
    }

    private data class AgentComboElement(val id: ApplicationInstance.Id, val name: String) {
        /**
         * The combo renders items through toString, so it shows the instance name.
         */
        override fun toString(): String {
            return name
        }
    }
}
