/*
 * Builds and manages a JavaFX area chart of one key's metric values over time, with one series per
 * agent. UIMetricGraph keeps a map of MetricRecord per agent. The map is filled either directly
 * through populateData or by an asynchronous database pull whose callback adds invocations and
 * then calls populateGraph on the FX thread. populateGraph sorts each record by timestamp,
 * rebuilds the agents menu, redraws with redrawKV and recolours with updateColors. The same
 * redraw-then-recolour order repeats whenever the absolute/relative mode or an agent's visibility
 * changes, because colour styles are applied to series nodes that exist only after the series are
 * added.
 */
package com.gardedor.ws.ui.kv

import com.gardedor.api.AgentId
import com.gardedor.ws.fdbc.database.Invocation
import com.gardedor.ws.misc.createHsbAttributeValue
import com.gardedor.ws.misc.createRGBAttributeValue
import com.gardedor.ws.formatTime

import java.util.Date

import javafx.scene.chart.AreaChart
import javafx.scene.chart.NumberAxis
import javafx.scene.chart.XYChart
import javafx.scene.paint.Color
import javafx.util.StringConverter
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.databaseService
import com.gardedor.ws.primaryStage
import com.gardedor.ws.misc.makeScreenshot
import com.gardedor.ws.misc.randomColor
import com.gardedor.ws.misc.saveFile
import com.gardedor.ws.model.findAgentsByPattern
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.UIBusy
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.common.showInfo
import com.gardedor.ws.ui.inspector.UiKVMetrics
import com.gardedor.ws.ui.inspector.inspectorKVMetrics
import java.io.File
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.BooleanProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.CheckMenuItem
import javafx.scene.control.ContextMenu
import javafx.scene.control.Menu
import javafx.scene.control.MenuItem
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.shape.Circle

/**
 * Creates the chart with an x axis whose tick labels render epoch milliseconds through formatTime,
 * and a y axis that is allowed to leave zero out of range; fromString returns null, so the axis
 * labels are formatted but never parsed.
 */
fun kvChart(fullKey: String): AreaChart<Number, Number> {
  val chart = AreaChart<Number, Number>(NumberAxis().apply {
    this.isForceZeroInRange = false
    this.label = "Time"
    this.tickLabelFormatter = object : StringConverter<Number>() {
      override fun toString(o: Number): String {
        return formatTime.format(Date(o.toLong()))
      }

      override fun fromString(string: String): Number? {
        return null
      }
    }
  }, NumberAxis().apply { this.isForceZeroInRange = false }).apply {
    isLegendVisible = false
    animated = false
    createSymbols = false
    // Key segments are joined by the U+001F unit separator; the title shows them with slashes, so
    // segments a and b become a/b.
    title = fullKey.replace(Regex("\\u001F"), "/")
    style = "-fx-background-radius: 10px"
  }
  return chart
}

/**
 * Replaces all series with one per displayed record, named by agent identifier so updateColors can
 * match it back to a colour. Records with no point in [globalTimeFrom, globalTimeTo] add no
 * series, so series indices count only displayed, non-empty records.
 */
fun redrawKV(
  chart: AreaChart<Number, Number>,
  data: Map<Long, UIMetricGraph.MetricRecord>,
  globalTimeFrom: Long,
  globalTimeTo: Long,
  isAbsolute: Boolean
) {
  chart.data.clear()
  val chartSeries = ArrayList<XYChart.Series<Number, Number>>()
  data.values.filter { it.displayed.get() }.forEach {
    val mainSerie = XYChart.Series<Number, Number>()
    mainSerie.name = it.agentId.identifier
    val dataList = calculatePoints(
        it.data,
        !isAbsolute,
        globalTimeFrom,
        globalTimeTo)
    if (dataList.isNotEmpty()) {
      mainSerie.data.addAll(dataList)
      chartSeries.add(mainSerie)
    }
  }

  chart.data.addAll(chartSeries)
}

/**
 * Turns invocations into chart points, keeping only timestamps inside the inclusive range. In
 * absolute mode y is the raw value; in relative mode y is the difference from the previous kept
 * invocation, and the first kept point is 0. Example: values 10, 15, 12 give 0, 5, -3.
 */
private fun calculatePoints(
  input: List<Invocation>,
  relative: Boolean,
  globalTimeFrom: Long,
  globalTimeTo: Long
): List<XYChart.Data<Number, Number>> {
  var previous: Invocation? = null
  val dataList = ArrayList<XYChart.Data<Number, Number>>()
  // Input is expected in ascending timestamp order, which populateGraph establishes, so points and
  // deltas follow time.
  for (it in input.indices.filter {
    input[it].timestamp in globalTimeFrom .. globalTimeTo
  }
  ) {
    val value: Long = if (relative) {
      if (previous == null) {
        previous = input[it]
        0L
      } else {
        input[it].value - previous.value
      }
    } else {
      input[it].value
    }
    val data = XYChart.Data<Number, Number>()
    data.xValue = input[it].timestamp
    data.yValue = value
    dataList.add(data)
    // Updated after every point so each delta is taken against the immediately preceding in-range
    // invocation, not the first one.
    previous = input[it]
  }
  return dataList
}

/**
 * Styles each series by its position: the nth series' nodes carry the .seriesN class, so the index
 * must line up with chart.data as built by redrawKV. The colour is the map entry whose identifier
 * equals the series name, falling back to aqua when none matches.
 */
fun updateColors(chart: AreaChart<Number, Number>, colorMap: Map<AgentId, Color>) {
  chart.data.forEachIndexed { index, serie ->
    val nodes = chart.lookupAll(".series$index")
    val color = colorMap.keys
        .firstOrNull { it.identifier == serie.name }
        ?.let { colorMap[it] ?: Color.AQUA } ?: Color.AQUA

    val sc = createHsbAttributeValue(color)

    nodes.forEach {
      it.style =
          "-fx-stroke: $sc;" +
              "-fx-background-color: $sc, $sc;" +
              "-fx-stroke-width: 2px;"
    }

    // The area fill reuses the colour with opacity forced to 1.0 and a multiply blend, so
    // overlapping areas combine instead of hiding each other.
    chart.lookup(".default-color$index.chart-series-area-fill")?.let {
      val nc = Color(color.red, color.green, color.blue, 1.0)
      it.style = "-fx-fill: ${createRGBAttributeValue(nc)}; -fx-blend-mode:multiply;"
    }
  }
}

/**
 * colorMap is shared with the owner and written to by the retrieve callback; globalTimeFrom and
 * globalTimeTo start at timeRange and bound every redraw.
 */
class UIMetricGraph(internal val colorMap: MutableMap<AgentId, Color>, val timeRange: TimeRange, private val fullKey: String, private val agentsPattern: String) : ViewController("kv/MetricGraph") {
    @FXML
    internal lateinit var stackPane : StackPane
    @FXML
    internal lateinit var graphBox : VBox
    /**
     * Keyed by each invocation's agentId, one record per agent.
     */
    internal val data = mutableMapOf<Long, MetricRecord>()
    /**
     * Holds the folder of the last exported image so the next save dialog starts there.
     */
    internal var imagesOutputDirectory : File? = null
    internal var globalTimeFrom = timeRange.from
    internal var globalTimeTo = timeRange.to
    internal val busy = UIBusy()
    internal val absoluteProperty = SimpleBooleanProperty(true)
    private val agentsMenu = Menu("Agents")
    /**
     * Created on first access; initialize places it in graphBox.
     */
    internal val chart: AreaChart<Number, Number> by lazy { kvChart(fullKey) }
    override val root : Parent by fxml()

    override fun initialize() {
        // A right-click only sets this flag. The menu is shown on the click event that follows,
        // after hiding any open one, and runLater defers the show until that event has been
        // handled.
        var contextMenuRequested = false

        // The busy overlay stays until populateData or the retrieve callback calls endBusy.
        busy.startBusy(stackPane, graphBox)

        graphBox.children.add(chart)
        VBox.setVgrow(chart, Priority.ALWAYS)

        val ctx = setupContextMenu()

        chart.setOnMouseClicked {
            ctx.hide()

            if (contextMenuRequested) {
                contextMenuRequested = false
                Platform.runLater {
                    ctx.show(chart, it.screenX, it.screenY)
                }
            }
        }

        chart.setOnContextMenuRequested {
            contextMenuRequested = true
        }

        // Toggling the mode redraws and then recolours, because recolouring styles the freshly
        // created series nodes.
        absoluteProperty.addListener { _, _, _ ->
            redrawKV(chart, data, globalTimeFrom, globalTimeTo, absoluteProperty.get())
            updateColors()
        }
    }

    /**
     * The agents submenu is inserted at the top, above the mode toggle, the add-to-inspector item
     * and the image export item.
     */
    private fun setupContextMenu(): ContextMenu {
        val ctx = ContextMenu()
        ctx.isAutoHide = true
        ctx.isHideOnEscape = true

        MenuItem("Absolute").apply {
            // The label names the current mode and changes whenever absoluteProperty changes.
            textProperty().bind(Bindings.`when`(absoluteProperty).then("Absolute").otherwise("Relative"))

            setOnAction {
                absoluteProperty.set(!absoluteProperty.get())
            }
        }.also(ctx.items::add)

        // Registers this key with the inspector and carries over the current absolute/relative
        // mode.
        MenuItem("Add to Inspector").apply {
            setOnAction {
                val k = fullKey.replace("/", "\\u001F")
                val kvm = UiKVMetrics.KVMetric(k)
                kvm.isAbsolute.set(absoluteProperty.get())
                inspectorKVMetrics.add(kvm)
            }
        }.also(ctx.items::add)

        MenuItem("Save image as...").apply {
            setOnAction {
                exportChartItemAction()
            }
        }.also(ctx.items::add)

        ctx.items.add(0, agentsMenu)

        return ctx
    }

    /**
     * Asks for a target file and appends .png when the name does not already end in png (chart
     * becomes chart.png). The screenshot result is reported in the stack pane.
     */
    private fun exportChartItemAction() {
        saveFile(primaryStage, "Image export", imagesOutputDirectory) {
            imagesOutputDirectory = it.parentFile
            val name = it.name
            val output = if (name.endsWith("png")) {
                it
            }
            else {
                File(it.absolutePath + ".png")
            }
            makeScreenshot(output, chart) { error, msg ->
                if (error) {
                    showError(stackPane, "Export image", "Image export failed: $msg.")
                }
                else {
                    showInfo(stackPane, "Export image", "Image saved successfully.")
                }
            }
        }
    }

    /**
     * Also rebuilds the agents menu, so the menu swatches follow the current colorMap.
     */
    internal fun updateColors() {
        updateColors(chart, colorMap)
        rebuildAgentsMenu()
    }

    /**
     * Only CheckMenuItem rows are removed and re-added, one per record and sorted by agent name.
     * Each row's check state mirrors displayed, and its handler toggles visibility and redraws.
     */
    private fun rebuildAgentsMenu() {
        // remove agents menu rows
        agentsMenu.items.filterIsInstance<CheckMenuItem>().also {
            if (it.isNotEmpty()) {
                agentsMenu.items.removeAll(it)
            }
        }

        // sort agents
        val agents = mutableListOf<MetricRecord>()
        agents.addAll(data.values)
        if (agents.size > 1) {
            agents.sortWith(UIMetricGraphRebuildAgentsMenuInlinedSortByClosure())
        }

        // build agents menu
        agents.forEach { a ->
            val cmi = CheckMenuItem(a.agentId.name)
            cmi.isSelected = a.displayed.get()
            val circle = Circle(5.0)
            // Gray when the agent has no entry in colorMap.
            circle.fill = colorMap[a.agentId] ?: Color.GRAY
            cmi.graphic = circle
            cmi.setOnAction (UIMetricGraphRebuildAgentsMenuInlinedForEachLambda1<ActionEvent>(a, cmi, this))
            agentsMenu.items.add(cmi)
        }
    }

    /**
     * Sorts each record's invocations by ascending timestamp, which calculatePoints relies on for
     * ordered points and deltas, then rebuilds the menu, redraws and recolours. Both callers
     * schedule it with runLater so it runs on the FX thread.
     */
    internal fun populateGraph() {
        // sort data
        data.values.forEach {
            it.data.sortWith { o1, o2 ->
                if (o1.timestamp > o2.timestamp) {
                    1
                } else if (o1.timestamp == o2.timestamp) {
                    0
                } else {
                    -1
                }
            }
        }

        rebuildAgentsMenu()
        redrawKV(chart, data, globalTimeFrom, globalTimeTo, absoluteProperty.get())
        updateColors()
    }

    /**
     * With a map, replaces data with its entries and finishes on the FX thread. With null (the
     * default), pulls from the database for agents matching agentsPattern, and that callback
     * finishes the same way.
     */
    fun populateData(d: Map<Long, MetricRecord>? = null) {
        if (d != null) {
            data.clear()
            d.forEach {
                data[it.key] = it.value
            }
            Platform.runLater {
                populateGraph()
                busy.endBusy(stackPane, graphBox)
            }
        } else {
            retrieveData(agentsPattern)
        }
    }

    fun onDestroy() {
        data.clear()
        chart.data.clear()
    }

    /**
     * Resolves the pattern to a set of agent ids and pulls this key's values over timeRange; the
     * closure fills data as results arrive.
     */
    private fun retrieveData(agentsPattern: String) {
        val selectedAgents = findAgentsByPattern(agentsPattern).map {
            it.id
        }.toSet()

        databaseService.pullKV(timeRange, selectedAgents, fullKey, UIMetricGraphRetrieveDataClosure(this))
    }

    /**
     * Equality and hash use only the agent identifier, so two records for the same agent are equal
     * regardless of their data or visibility.
     */
    class MetricRecord(val agentId: AgentId) {
        val data = mutableListOf<Invocation>()
        val color: ObjectProperty<Color> = SimpleObjectProperty<Color>(randomColor())
        val displayed: BooleanProperty = SimpleBooleanProperty(true)

        override fun equals(other: Any?): Boolean {
            if (other != null && other is MetricRecord) {
                if (other === this) {
                    return true
                }

                return agentId.identifier == other.agentId.identifier
            }
            return false
        }

        override fun hashCode(): Int {
            return agentId.identifier.hashCode()
        }
    }
}
