/*
 * Shows a graph of one symbol's key-value readings over a fixed time range, with one coloured area
 * series per application instance. populateData fetches the readings once through service.pullKV,
 * then groups them by instance into data and the instances list on the JavaFX thread.
 * populateGraph turns the displayed records into series and hands them to the AreaGraph. It runs
 * again whenever absoluteProperty flips or the instances box closes. The busy overlay started in
 * initialize is ended by the fetch callback.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.service
import com.gardedor.ws.extensions.makeScreenshot
import com.gardedor.ws.extensions.randomColor
import com.gardedor.ws.extensions.toLocalDateTime
import com.gardedor.ws.extensions.toTimeString
import com.gardedor.ws.model.AGENTS
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.server.Invocation
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.noDataView
import com.gardedor.ws.ui.common.AreaGraph
import com.gardedor.ws.ui.common.BusyView
import com.gardedor.ws.ui.common.saveFile
import com.gardedor.ws.ui.components.PopupMenu
import java.io.File
import java.util.concurrent.Callable
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.BooleanProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

class KVGraphView(val timeRange: TimeRange, internal val key: Symbol, private val application: Application) : View("kv/KVMetricGraph") {

    @FXML internal lateinit var stackPane: StackPane
    @FXML private lateinit var uiPane: Pane
    @FXML private lateinit var uiMetric: Label
    @FXML internal lateinit var uiCurrentTime: Label
    @FXML internal lateinit var uiXAxis: StackPane
    @FXML internal lateinit var uiCurrentValue: Label
    @FXML internal lateinit var uiInstancesBox: VBox
    @FXML private lateinit var graphBox: VBox
    @FXML private lateinit var uiInstances: ListView<MetricRecord>
    @FXML internal lateinit var uiInstancesButton: Button

    /**
     * Keyed by instance id, so each instance gets exactly one MetricRecord however many readings
     * arrive for it.
     */
    internal val data = mutableMapOf<ApplicationInstance.Id, MetricRecord>()
    /**
     * Remembers the folder of the last saved image, so the next save dialog opens there.
     */
    private var imagesOutputDirectory: File? = null
    private val busy = BusyView()
    /**
     * Starts true, meaning raw values are plotted; false plots differences between readings.
     */
    internal val absoluteProperty = SimpleBooleanProperty(true)
    /**
     * Guards populateData so only the first call starts a fetch.
     */
    private var initialized = false

    /**
     * Equality compares agent ids, so two records for the same instance are equal even when their
     * readings differ.
     */
    class MetricRecord(val agent: ApplicationInstance) {
        val data: MutableList<Invocation> = mutableListOf()
        val color: ObjectProperty<Color> = SimpleObjectProperty(randomColor())
        val displayed: BooleanProperty = SimpleBooleanProperty(true)
        override fun equals(other: Any?): Boolean {
            return if (other != null && other is MetricRecord) {
                if (other === this)   true
                else agent.id == other.agent.id
            } else false
        }

        override fun hashCode(): Int {
            return agent.hashCode()
        }
    }

    /**
     * Built on first use, so the absolute/relative icon is picked from absoluteProperty only once,
     * while the item's text stays bound and follows the property.
     */
    private val optionsPopup by lazy {
        PopupMenu(180.0).apply {
            addMenuItem("Application Instances...", "streamline-icon-checklist@32x32.png") { KVGraphViewOptionsPopupClosure2x1x1(this@KVGraphView)() }
            val switchActionIcon = if (this@KVGraphView.absoluteProperty.get()) "streamline-icon-view-off@32x32.png" else "streamline-icon-view-1@32x32.png"
            addMenuItem("Absolute", switchActionIcon) { KVGraphViewOptionsPopupClosure2x1x2(this@KVGraphView)() }
                .textProperty().bind(Bindings.createStringBinding(Callable { if (this@KVGraphView.absoluteProperty.get()) "Absolute" else "Relative" }, this@KVGraphView.absoluteProperty))
            addMenuItem("Add to Inspector", "streamline-icon-list-add@64x64-9d9d9d.png") { KVGraphViewOptionsPopupClosure2x1x4(this@KVGraphView)() }
            addMenuItem("Save Image...", "streamline-icon-harddrive-download@32x32.png") { KVGraphViewOptionsPopupClosure2x1x5(this@KVGraphView)() }
        }
    }

    private val graph by lazy { AreaGraph(timeRange.from, timeRange.to, KVGraphViewGraphClosure2x1(this), KVGraphViewGraphClosure2x2(this)) }

    override val root: Parent by fxml()

    override fun initialize() {
        // symbol names use the unit separator as path delimiter
        uiMetric.text = key.name.replace('\u001F', '/')
        uiPane.children.add(graph)
        graph.widthProperty().bind(uiPane.widthProperty())
        graph.heightProperty().bind(uiPane.heightProperty())
        // A width change resizes the graph and also rebuilds the x-axis ticks for the new width; a
        // height change only resizes the graph.
        uiPane.widthProperty().addListener { _, _, newValue -> graph.onResize(); updateAxes(newValue, uiXAxis, uiCurrentTime) }
        uiPane.heightProperty().addListener { _, _, _ -> graph.onResize() }
        uiInstances.setCellFactory { KVGraphViewInitializeClosure3x1(this) }
        busy.startBusy(stackPane, graphBox)
        // Toggling between absolute and relative redraws from the stored data without fetching
        // again.
        absoluteProperty.addListener { _, _, _ -> populateGraph() }
    }

    internal fun translateYLabel(yLabel: Label, y: Double, text: String) {
        yLabel.isVisible = true
        yLabel.text = text
        // Places the label above the y position, clear of the value label's height plus 6; for y =
        // 100 and height 20, translateY is 74.
        yLabel.translateY = (y - uiCurrentValue.height - 6)
    }

    private fun updateAxes(newValue: Number, xAxis: StackPane, currentTime: Label) {
        xAxis.children.retainAll(KVGraphViewUpdateAxesClosure(currentTime))
        // The range is cut into eighths and ticks are drawn at 1..7. For a span of 8000 from 0 and
        // width 800, ticks read times 1000..7000 at x = 100..700.
        val timeWidth = (timeRange.to - timeRange.from) / 8
        (1 until 8).forEach {
            val xTick = Label((timeRange.from + (it * timeWidth)).toLocalDateTime().toTimeString()).apply {
                alignment = Pos.BASELINE_CENTER
                style = "-fx-text-fill: grey; -fx-padding: 2;"
                // The label's width is only known after layout, so centring it on its tick waits
                // for the width change.
                widthProperty().addListener { _, _, newV -> Platform.runLater { this.translateX -= newV.toDouble() / 2 } }
            }
            xAxis.children.add(xTick)
            xTick.translateX = it * newValue.toDouble() / 8
        }
        currentTime.toFront()
    }

    internal fun exportChartItemAction() {
        saveFile(title = "Image export", initialDirectory = imagesOutputDirectory) {
            imagesOutputDirectory = it.parentFile
            // A name such as "chart" becomes "chart.png"; a name that already ends in "png" is
            // kept as given.
            val output  = if (it.name.endsWith("png")) it else File("${it.absolutePath}.png")
            uiPane.makeScreenshot(output, KVGraphViewExportChartItemActionClosure1x1(this))
        }
    }

    private fun calculatePoints(input: List<Invocation>, relative: Boolean): List<Long> {
        val dataList = mutableListOf<Long>()
        var previous: Invocation? = null
        // Readings outside the time range are dropped before any point is computed.
        input.indices.filter { timeRange.from <= input[it].timestamp && input[it].timestamp <= timeRange.to }.forEach {
            dataList += if (relative) {
                // In relative mode the first reading in range is the baseline and yields 0, and
                // each later point is the change from the one before: values 10, 15, 12 give 0, 5,
                // -3. Absolute mode gives 10, 15, 12.
                if (previous == null) {
                    previous = input[it]
                    0L
                }
                else
                    input[it].value - previous!!.value
            }
            else
                input[it].value
            previous = input[it]
        }
        return dataList
    }

    private fun populateGraph() {
        // Points are built in list order, so each record is sorted by timestamp first; relative
        // differences depend on this order.
        data.values.forEach { it.data.sortWith(Comparator { o1, o2 -> o1.timestamp.compareTo(o2.timestamp) }) }
        // Only displayed records count, and the maximum comes from raw values in both modes.
        // Maxima 40 and 25 give 40. A displayed record with no data adds 0, and 1 is used when
        // nothing is displayed.
        val maxValue: Long = data.values.filter { it.displayed.get() }.map { r -> r.data.maxOfOrNull { it.value } ?: 0L }.maxOrNull() ?: 1L
        val series = data.values.filter { it.displayed.get() }.map { me ->
            AreaGraph.Serie(me.color.get()).apply {
                val dd = calculatePoints(me.data, !absoluteProperty.get())
                data.addAll(dd)
            }
        }
        graph.setData(maxValue, series)
        graph.onResize()
    }

    fun onDestroy() {
        // Only the map is cleared; the instances list keeps its items.
        data.clear()
    }

    fun populateData() {
        if (initialized) return
        initialized = true
        service.pullKV(timeRange, application, this.key.id) { responseResult, invocations: List<Invocation> ->
            Platform.runLater {
            invocations.forEach { inv ->
                AGENTS[inv.agentId]?.let {
                    val mr = data[it.id] ?: MetricRecord(it).also { r -> uiInstances.items.add(r); data[it.id] = r }
                    mr.data.add(inv)
                }
            }
                populateGraph()
                busy.endBusy(stackPane, graphBox)
                // If no reading matched a known agent, the graph area is replaced by the no-data
                // view.
                if (data.isEmpty()) {
                    graphBox.children.clear()
                    noDataView(graphBox)
                }
            }
        }
    }

    @FXML fun closeInstancesBox(ev: ActionEvent) {
        uiInstancesBox.isVisible = false
        uiInstancesBox.toBack()
        Platform.runLater {
            // Redraws after the box closes, so instances hidden or shown there take effect.
            populateGraph()
        }
    }

    @FXML fun showOptions(ev: MouseEvent) {
        val source = ev.source as StackPane
        // The options menu stays closed while the instances box is open.
        if (uiInstancesBox.isVisible)
            return
        Platform.runLater {
            // Hiding first means a second click re-anchors the popup instead of stacking a second
            // one.
            optionsPopup.hide()
            optionsPopup.show(source, PopupMenu.HPosition.LEFT)
        }
    }
}
