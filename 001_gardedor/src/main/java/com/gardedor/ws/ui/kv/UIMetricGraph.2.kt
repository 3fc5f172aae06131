package com.gardedor.ws.ui.kv

import com.gardedor.api.AgentId
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.databaseService
import com.gardedor.ws.primaryStage
import com.gardedor.ws.fdbc.database.Invocation
import com.gardedor.ws.misc.makeScreenshot
import com.gardedor.ws.misc.randomColor
import com.gardedor.ws.misc.saveFile
import com.gardedor.ws.model.findAgentsByPattern
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.UIBusy
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.common.showInfo
import com.gardedor.ws.ui.inspector.UIKVMetrics
import com.gardedor.ws.ui.inspector.inspectorKVMetrics
import java.io.File
import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.BooleanProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.chart.AreaChart
import javafx.scene.control.CheckMenuItem
import javafx.scene.control.ContextMenu
import javafx.scene.control.Menu
import javafx.scene.control.MenuItem
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Circle

class UIMetricGraph(internal val colorMap: Map<AgentId, Color>, val timeRange: TimeRange, private val fullKey: String, private val agentsPattern: String) : ViewController("kv/MetricGraph") {
    @FXML
    internal lateinit var stackPane : StackPane
    @FXML
    internal lateinit var graphBox : VBox
    internal val data = mutableMapOf<Long, MetricRecord>()
    internal var imagesOutputDirectory : File? = null
    internal var globalTimeFrom = timeRange.from
    internal var globalTimeTo = timeRange.to
    internal val busy = UIBusy()
    internal val absoluteProperty = SimpleBooleanProperty(true)
    private val agentsMenu = Menu("Agents")
    internal val chart: AreaChart<Number, Number> by lazy { kvChart(fullKey) }
    override val root : Parent by fxml()

    override fun initialize() {
        var contextMenuRequested = false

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

        absoluteProperty.addListener { _, _, _ ->
            redrawKV(chart, data, globalTimeFrom, globalTimeTo, absoluteProperty.get())
            updateColors()
        }
    }

    private fun setupContextMenu(): ContextMenu {
        val ctx = ContextMenu()
        ctx.isAutoHide = true
        ctx.isHideOnEscape = true

        MenuItem("Absolute").apply {
            textProperty().bind(Bindings.`when`(absoluteProperty).then("Absolute").otherwise("Relative"))

            setOnAction {
                absoluteProperty.set(!absoluteProperty.get())
            }
        }.also(ctx.items::add)

        MenuItem("Add to Inspector").apply {
            setOnAction {
                val k = fullKey.replace("/", "\\u001F")
                val kvm = UIKVMetrics.KVMetric(k)
                kvm.isAbsolute().set(absoluteProperty.get())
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

    private fun exportChartItemAction() {
        primaryStage.saveFile("Image export", imagesOutputDirectory) {
            imagesOutputDirectory = it
            val name = it.name
            val output = if (name.endsWith("png")) {
                it
            }
            else {
                File(it.absolutePath + ".png")
            }
            makeScreenshot(output, chart) { error, msg ->
                if (error) {
                    stackPane.showError("Export image", "Image export failed: $msg.")
                }
                else {
                    stackPane.showInfo("Export image", "Image saved successfully.")
                }
            }
        }
    }

    internal fun updateColors() {
        updateColors(chart, colorMap)
        rebuildAgentsMenu()
    }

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
            circle.fill = colorMap[a.agentId] ?: Color.GRAY
            cmi.graphic = circle
            cmi.setOnAction (UIMetricGraphRebuildAgentsMenuInlinedForEachLambda1(a, cmi, this))
            agentsMenu.items.add(cmi)
        }
    }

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

    private fun retrieveData(agentsPattern: String) {
        val selectedAgents = findAgentsByPattern(agentsPattern).map {
            it.id
        }.toSet()

        databaseService.pullKV(timeRange, selectedAgents, fullKey, UIMetricGraphRetrieveDataClosure(this))
    }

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
