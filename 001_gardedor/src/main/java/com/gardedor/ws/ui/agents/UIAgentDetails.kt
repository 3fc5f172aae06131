/*
 * Shows a live detail view for one monitored agent: a controller bound to an FXML layout whose
 * charts, lists, logger level tiles and tabs mirror observable properties of the WSAgent passed
 * in. initialize wires the parts that do not depend on live data: it attaches series to charts,
 * sets up table columns and removes tabs by agent type and user permission. It also fills the list
 * rows, popup menus and axis formatting. setup then points the series at the agent's data lists
 * and binds labels to the agent's properties, and onViewClosed unbinds those labels, detaches the
 * listener and clears the agent's data. The calls are expected in the order initialize, setup,
 * onViewClosed.
 */
package com.gardedor.ws.ui.agents

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.api.AgentId
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.i18Bundle
import com.gardedor.ws.managerService
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.misc.MYGRAY
import com.gardedor.ws.misc.addOverButton
import com.gardedor.ws.misc.createCircle
import com.gardedor.ws.misc.toElapsedTime
import com.gardedor.ws.misc.toImageView
import com.gardedor.ws.misc.toLocalDateTime
import com.gardedor.ws.misc.toSI
import com.gardedor.ws.misc.toSize
import com.gardedor.ws.model.SuperConfiguration
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.ui.MAIN_CONTROLLER
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.PopupMenu
import com.gardedor.ws.ui.common.formatter
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.preferences.DefaultAppSettings
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXListView
import com.jfoenix.controls.JFXPopup

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import javafx.beans.binding.Bindings
import javafx.beans.binding.StringBinding
import javafx.beans.property.LongProperty
import javafx.beans.property.SimpleLongProperty
import javafx.beans.value.ChangeListener
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Parent
import javafx.scene.chart.NumberAxis
import javafx.scene.chart.StackedAreaChart
import javafx.scene.chart.XYChart
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.Labeled
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextArea
import javafx.scene.control.TitledPane
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.image.Image
import javafx.scene.input.KeyEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.paint.Paint
import javafx.scene.shape.Circle

class UIAgentDetails(internal val currentAgent: WSAgent) : ViewController("AgentDetails") {
    override val root: Parent by fxml()

    @FXML private lateinit var rootPane: StackPane

    /**
     * The five tabs below are the ones initialize may remove from tabPane, depending on the
     * agent's type and the current user's permissions.
     */
    @FXML private lateinit var tabPane: TabPane
    @FXML private lateinit var sys: Tab
    @FXML private lateinit var alogs: Tab
    @FXML private lateinit var sysprops: Tab
    @FXML private lateinit var syspack: Tab
    @FXML private lateinit var classloaders: Tab

    @FXML private lateinit var recentLogStackPane: StackPane
    @FXML private lateinit var systemPropertiesPane: StackPane
    @FXML private lateinit var cloadersPane: StackPane
    @FXML private lateinit var packagesPane: StackPane

    /**
     * graph0 carries serie1 (instrumented methods), graph2 stacks used and free memory,
     * graphPackets shows sent data size and graphCPU shows CPU usage; initialize adds the series
     * and setup supplies their data lists.
     */
    @FXML private lateinit var graph0: StackedAreaChart<Number, Number>

    @FXML private lateinit var graph2: StackedAreaChart<Number, Number>

    @FXML private lateinit var graphCPU: StackedAreaChart<Number, Number>

    @FXML private lateinit var graphPackets: StackedAreaChart<Number, Number>

    /**
     * Shows the agent's logger level name through a binding made in setup; levelsClicked anchors
     * levelsPopup to this label.
     */
    @FXML private lateinit var verboseStatus: Label

    /**
     * Receives a coloured circle in initialize that serves as the legend mark for the free memory
     * series.
     */
    @FXML private lateinit var chartFreeMemory: Label

    @FXML private lateinit var chartUsedMemory: Label

    /**
     * Each TitledPane below is paired with a StackPane overlay; chartOptionsMenu puts an options
     * button on the overlay and its Move Up and Move Down entries are given that StackPane and a
     * VBox.
     */
    @FXML private lateinit var instrumentedMethodsPane: TitledPane
    @FXML private lateinit var imPane: StackPane

    @FXML private lateinit var memoryUsagePane: TitledPane
    @FXML private lateinit var muPane: StackPane

    @FXML private lateinit var cpuUsagePane: TitledPane
    @FXML private lateinit var cpuPane: StackPane

    @FXML private lateinit var dataSentPane: TitledPane
    @FXML private lateinit var dsPane: StackPane

    /**
     * For FREE_AGENT agents, setup removes instrumentedMethodsPane from topHBox and
     * configurationPane from leftVBox.
     */
    @FXML private lateinit var topHBox: HBox
    @FXML private lateinit var levels: HBox

    @FXML private lateinit var configurationPane: TitledPane
    @FXML private lateinit var leftVBox: VBox
    @FXML private lateinit var chartsBox: VBox
    @FXML private lateinit var systemCharts: VBox

    @FXML private lateinit var title: Label

    /**
     * These have internal visibility, so code elsewhere in the module can read them, unlike the
     * private fields.
     */
    @FXML internal lateinit var recentLog: TextArea
    @FXML internal lateinit var systemProperties: TextArea
    @FXML internal lateinit var cloadersTable: TableView<ClassLoaderStatus>
    @FXML private lateinit var statusCol: TableColumn<ClassLoaderStatus, String>
    @FXML private lateinit var clCol: TableColumn<ClassLoaderStatus, String>
    @FXML internal lateinit var packagesList: ListView<String>

    /**
     * Each of these lists is filled with ListEntry rows by a setup*List method, and onViewClosed
     * unbinds every row's value label.
     */
    @FXML private lateinit var packetsList: ListView<ListEntry>
    @FXML private lateinit var detailsList: ListView<ListEntry>
    @FXML private lateinit var confList: ListView<ListEntry>
    @FXML private lateinit var settingsList: ListView<ListEntry>

    /**
     * Holds one LevelView per AbstractLoggerLevel constant, in enum order; listener2 finds entries
     * by level name.
     */
    private val loggerLevels = ArrayList<LevelView>()
    /**
     * The series objects belong to this controller; only their data lists come from the agent, set
     * in setup and nulled in onViewClosed.
     */
    private val serie1 = XYChart.Series<Number, Number>()
    private val serieFree = XYChart.Series<Number, Number>()
    private val serieUsed = XYChart.Series<Number, Number>()
    private val seriePktSent = XYChart.Series<Number, Number>()
    private val serieCPU = XYChart.Series<Number, Number>()

    /**
     * 15 seconds in milliseconds (15000); the Last Update row turns "below-red" only when the
     * delay is strictly greater, so 15000 stays "above-green" and 15001 turns red.
     */
    private val ALERT_MIN_TIME = TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS)

    /**
     * Both circles start red with radius 6; setup rebinds their fill to green or MYGRAY from the
     * agent's boolean status properties.
     */
    private val cpuStatusColor = createCircle(6.0, DefaultAppSettings.UI_RED)
    private val hotMethodsStatusColor = createCircle(6.0, DefaultAppSettings.UI_RED)

    /**
     * Configured in initialize to use grouping, so the Dropped count 1234567 shows as "1,234,567"
     * in a locale that groups with commas.
     */
    private val format = DecimalFormat()

    /**
     * Fires on any change of lastStateUpdate and ignores the old and new values; it copies every
     * loggerStats entry into the LevelView whose name matches, and entries with no matching view
     * are skipped by the safe call.
     */
    private val listener2 = ChangeListener<Number> { _, _, _ ->
        currentAgent.loggerStats.forEach { (er, mc) ->
            val level = er.name
            val view = loggerLevels.firstOrNull { it.levelName == level }
            view?.count?.set(mc.toLong())
        }
    }


    /**
     * Filled in initialize with one entry per logger level other than SEVERE and WARNING.
     */
    private val levelsPopup: PopupMenu = PopupMenu()

    /**
     * Series must be attached to charts here before setup gives them data. Later steps rely on the
     * tabs already being pruned and the axes being NumberAxis.
     */
    override fun initialize() {
        verboseStatus.cursor = Cursor.HAND
        graph0.data.add(serie1)
        graph2.data.addAll(serieUsed, serieFree)
        graphPackets.data.add(seriePktSent)
        graphCPU.data.add(serieCPU)

        serieUsed.name = "Used"
        serieFree.name = "Free"
        seriePktSent.name = "Sent"

        clCol.cellValueFactory = PropertyValueFactory("name")
        statusCol.cellValueFactory = PropertyValueFactory("status")

        // Non-JVM agents lose the four system tabs. The permission check below removes those same
        // tabs plus alogs, so a user without QUERY_AGENTS sees none of the five whatever the agent
        // type. Removing a tab that is already gone has no effect.
        if (currentAgent.agent.type !== AgentId.AgentType.JVM_AGENT) {
            tabPane.tabs.removeAll(sys, syspack, sysprops, classloaders)
        }

        if (!managerService.hasPermission(UserPermission.QUERY_AGENTS)) {
            tabPane.tabs.removeAll(sys, syspack, sysprops, classloaders, alogs)
        }

        setupAgentDetailsList()
        setupPacketsList()
        setupConfList(confList)
        setupSettingsList(settingsList)
        // The key-release handler is built around this controller.
        packagesList.onKeyReleased = UIAgentDetailsInitializeClosure<KeyEvent>(this)

        // Each tile starts at 0 and is appended to levels, so tiles appear in enum declaration
        // order.
        AbstractLoggerLevel.values().forEach {
            val levelView = LevelView(it.name)
            levelView.count.set(0)
            levels.children.add(levelView.view)
            loggerLevels.add(levelView)
        }

        // Each label keeps its enum constant in userData. The list is handed, with the constant
        // and this controller, to the handler of every popup entry.
        val loggerLevelList = JFXListView<Label>()
        loggerLevelList.setPrefSize(160.0, 160.0)
        AbstractLoggerLevel.values()
                .filter { it !== AbstractLoggerLevel.SEVERE && it !== AbstractLoggerLevel.WARNING }
                .forEach {
                    val item = Label(it.level.name)
                    item.userData = it
                    loggerLevelList.items.add(item)
                    // Because of the filter above, the popup never offers SEVERE or WARNING.
                    levelsPopup.addEntry(it.level.name, null, UIAgentDetailsInitializeInlinedForEachLambda1(it, this, loggerLevelList))
                }

        // The four overlays get the same download icon at the bottom right, each over its own
        // content node and each with its own handler built around this controller.
        addOverButton(1, recentLogStackPane, recentLog, Pos.BOTTOM_RIGHT, Image("/img/download@32x2_white.png").toImageView(24), null, UIAgentDetailsInitializeClosure5(this))
        addOverButton(1, systemPropertiesPane, systemProperties, Pos.BOTTOM_RIGHT, Image("/img/download@32x2_white.png").toImageView(24), null, UIAgentDetailsInitializeClosure6(this))
        addOverButton(1, cloadersPane, cloadersTable, Pos.BOTTOM_RIGHT, Image("/img/download@32x2_white.png").toImageView(24), null, UIAgentDetailsInitializeClosure7(this))
        addOverButton(1, packagesPane, packagesList, Pos.BOTTOM_RIGHT, Image("/img/download@32x2_white.png").toImageView(24), null, UIAgentDetailsInitializeClosure8(this))

        statusCol.cellFactory = UIAgentDetailsInitializeClosure9

        // Red at 70% opacity marks used memory; the circle below, green at 70% opacity, marks free
        // memory.
        chartUsedMemory.graphic = Circle().apply {
            centerX = 100.0
            centerY = 100.0
            radius = 8.0
            fill = Color.rgb(225, 32, 32, 0.7)
        }

        chartFreeMemory.graphic = Circle().apply {
            centerX = 100.0
            centerY = 100.0
            radius = 8.0
            fill = Color.rgb(90, 215, 122, 0.7)
        }

        // One formatter instance is shared by all four x axes, so their ticks are labelled the
        // same way. Each cast requires the FXML to declare a NumberAxis, otherwise
        // ClassCastException is thrown.
        val sc1 = UIAgentDetailsInitializeScClosure()
        (graph0.xAxis as NumberAxis).tickLabelFormatter = sc1
        (graph2.xAxis as NumberAxis).tickLabelFormatter = sc1
        (graphPackets.xAxis as NumberAxis).tickLabelFormatter = sc1
        (graphCPU.xAxis as NumberAxis).tickLabelFormatter = sc1

        val yAxisCPU = graphCPU.yAxis as NumberAxis
        yAxisCPU.label = "%"
        // Starts the CPU axis on a fixed scale: upper bound 100 with ticks every 10.
        cpuAutoRange(false)

        format.isParseIntegerOnly = true
        format.isGroupingUsed = true

        // Data sent and instrumented methods can move within chartsBox, memory and CPU within
        // systemCharts; only the CPU menu is kept so it can gain the Auto Range entry.
        chartOptionsMenu(dsPane, dataSentPane, chartsBox)
        chartOptionsMenu(imPane, instrumentedMethodsPane, chartsBox)
        chartOptionsMenu(muPane, memoryUsagePane, systemCharts)
        val option4Controller = chartOptionsMenu(cpuPane, cpuUsagePane, systemCharts)
        option4Controller.addEntry("Auto Range", null, UIAgentDetailsInitializeClosure12(this, yAxisCPU))
    }

    @FXML
    fun levelsClicked() {
        // Opens the popup above and to the left of verboseStatus, offset by 12 and 15 pixels.
        levelsPopup.show(verboseStatus, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.LEFT, 12.0, 15.0)
    }

    /**
     * With auto true the chart computes its own range. With false the upper bound is pinned at 100
     * with ticks of 10, for example 45.3 percent plots at just under the midpoint.
     */
    internal fun cpuAutoRange(auto: Boolean) {
        val yAxisCPU = graphCPU.yAxis as NumberAxis
        yAxisCPU.isAutoRanging = auto
        if (!auto) {
            yAxisCPU.upperBound = 100.0
            yAxisCPU.isMinorTickVisible = false
            yAxisCPU.tickUnit = 10.0
        }
    }

    /**
     * Builds a 32x32 icon-only button on the overlay. For bottom positions its translateY is
     * recomputed whenever the parent's bounds or the button's height change. Right positions get a
     * 6 px right margin and left positions a 12 px left margin. The action handler receives the
     * popup, the button, the popup side, the callback and o.
     */
    private fun addOverOptionsButton(overlay: StackPane, parent: Parent, popup: JFXPopup, popupPosition: JFXPopup.PopupHPosition = JFXPopup.PopupHPosition.LEFT, buttonPosition: Pos, o: Any? = null, onPopupRequest: ((Any?) -> Unit)? = null) {
        val button = JFXButton().apply {
            styleClass.add("opt-button")
            ripplerFill = Color.valueOf("white")
            toFront()
            setPrefSize(32.0, 32.0)
        }.also { b ->
            StackPane.setAlignment(b, buttonPosition)
            if (buttonPosition === Pos.BOTTOM_RIGHT || buttonPosition === Pos.BOTTOM_CENTER || buttonPosition === Pos.BOTTOM_LEFT) {
                b.translateYProperty().bind(
                        javafx.beans.binding.Bindings.createDoubleBinding(
                                UIAgentDetailsAddOverOptionsButtonClosure(b, parent), parent.boundsInParentProperty(), b.heightProperty()))
            }

            if (buttonPosition === Pos.BOTTOM_RIGHT || buttonPosition === Pos.TOP_RIGHT) {
                StackPane.setMargin(b, Insets(0.0, 6.0, 0.0, 0.0))
            }
            if (buttonPosition === Pos.BOTTOM_LEFT || buttonPosition === Pos.TOP_LEFT) {
                StackPane.setMargin(b, Insets(0.0, 0.0, 0.0, 12.0))
            }
            b.graphic = Image("/img/navigation-menu-vertical@32x2.png").toImageView(24)
            b.contentDisplay = ContentDisplay.GRAPHIC_ONLY
            b.setOnAction(UIAgentDetailsAddOverOptionsButtonClosure2<ActionEvent>(popup, b, popupPosition, onPopupRequest, o))
        }
        overlay.children.add(button)
    }

    /**
     * Returns the menu so the caller can add more entries, as initialize does with Auto Range for
     * the CPU chart.
     */
    private fun chartOptionsMenu(stackPane: StackPane, titledPane: TitledPane, chartsContainer: VBox): PopupMenu {
        val menu = PopupMenu()
        menu.addEntry("Move Up", Image("/img/arrow-thick-up-3@32x2.png").toImageView(16), UIAgentDetailsChartOptionsMenuInlinedApplyLambda1(chartsContainer, stackPane))
        menu.addEntry("Move Down", Image("/img/arrow-thick-down-3@32x2.png").toImageView(16), UIAgentDetailsChartOptionsMenuInlinedApplyLambda2(chartsContainer, stackPane))
        addOverOptionsButton(stackPane, titledPane, menu, JFXPopup.PopupHPosition.RIGHT, Pos.BOTTOM_RIGHT)
        return menu
    }

    /**
     * Returns false and shows a "Not connected" error over rootPane when the agent is not
     * connected to the manager; otherwise returns true.
     */
    internal fun isAgentConnectedToFSM(): Boolean {
        if (!currentAgent.isConnectedToManager.get()) {
            val string = i18Bundle.getString("alert.agent.contex.sysprops")
            showError(
                    rootPane, "Not connected",
                    string
            )
            return false
        }
        return true
    }

    /**
     * Must run after initialize, since it uses the injected fields. The series share the agent's
     * observable lists, so charts change as the agent's lists change. Animation is switched off
     * here.
     */
    fun setup() {
        currentAgent.setTabOpened(true)

        serie1.data = currentAgent.instrumentedMethods
        serieFree.data = currentAgent.freeMemory
        serieUsed.data = currentAgent.usedMemory
        seriePktSent.data = currentAgent.dataSizeSent
        serieCPU.data = currentAgent.cpuUsageData

        title.text = currentAgent.name

        setAnimateCharts(false)
        currentAgent.lastStateUpdate.addListener(listener2)

        // The bindings below on instrumentedMethodsPane are still made for FREE_AGENT even though
        // the pane was removed from the layout.
        if (currentAgent.agent.type === AgentId.AgentType.FREE_AGENT) {
            topHBox.children.remove(instrumentedMethodsPane)
            leftVBox.children.remove(configurationPane)
        }

        // Example: a count of 12345 shows as "Instrumented Methods Count [12,345]" in a locale
        // that groups with commas.
        instrumentedMethodsPane.textProperty().bind(
                Bindings.createStringBinding(
                        { "Instrumented Methods Count [" + NumberFormat.getIntegerInstance().format(currentAgent.instrumentedMethodsCount.get()) + ']' }, currentAgent.instrumentedMethodsCount
                )
        )

        // Example: 37.456 shows as "CPU Usage [37.46]"; the decimal separator follows the default
        // locale.
        cpuUsagePane.textProperty().bind(
                Bindings.createStringBinding(
                        { String.format("CPU Usage [%.2f]", currentAgent.currentCPUUsageProperty.get()) }, currentAgent.currentCPUUsageProperty
                )
        )
        // The Paint cast makes then and otherwise agree on one type; fill is green while the
        // property is true and MYGRAY while false.
        cpuStatusColor.fillProperty().bind(javafx.beans.binding.Bindings.`when`(currentAgent.cpuTimeStatus).then(DefaultAppSettings.UI_GREEN as Paint).otherwise(MYGRAY))
        hotMethodsStatusColor.fillProperty().bind(javafx.beans.binding.Bindings.`when`(currentAgent.hotMethodsStatus).then(DefaultAppSettings.UI_GREEN as Paint).otherwise(MYGRAY))

        // A null level shows "unknown"; any other value must be an AbstractLoggerLevel, otherwise
        // the cast throws when the binding evaluates.
        val loggerlLevelBinding: StringBinding = Bindings.createStringBinding({
            val o = currentAgent.loggerLevel.get()
            if (currentAgent.loggerLevel.get() != null) (o as AbstractLoggerLevel).level.name else "unknown"
        }, currentAgent.loggerLevel)
        verboseStatus.textProperty().bind(loggerlLevelBinding)
    }

    /**
     * Applies the same flag to all four charts.
     */
    private fun setAnimateCharts(animate: Boolean) {
        graph0.animated = animate
        graph2.animated = animate
        graphPackets.animated = animate
        graphCPU.animated = animate
    }

    /**
     * Returns the share of calls that were sent rather than dropped. Example: 900 sent and 100
     * dropped gives total 1000, p 0.1 and "90.00 %". With zero total, p is 0 and the result is
     * "100.00 %", and %% prints a literal percent sign.
     */
    private fun callsSaturationEval(): String {
        val dropped = currentAgent.callsDropped.get()
        val total = currentAgent.callsSent.get() + dropped

        val p = if (total > 0) 1.0 * dropped / total else 0.0
        return String.format("%.2f %%", (1 - p) * 100)
    }

    /**
     * Undoes setup and the row bindings made by the setup*List methods. It marks the tab closed,
     * removes listener2, clears the agent's data structures and detaches four of the five series
     * from the agent's lists.
     */
    fun onViewClosed() {
        verboseStatus.textProperty().unbind()
        cpuStatusColor.fillProperty().unbind()
        hotMethodsStatusColor.fillProperty().unbind()
        instrumentedMethodsPane.textProperty().unbind()
        cpuUsagePane.textProperty().unbind()

        // Only bound value labels are unbound, so each row's label stops listening to the agent's
        // property.
        packetsList.items.stream().filter { it.valueLabel.textProperty().isBound }.forEach { it.valueLabel.textProperty().unbind() }
        detailsList.items.stream().filter { it.valueLabel.textProperty().isBound }.forEach { it.valueLabel.textProperty().unbind() }
        confList.items.stream().filter { it.valueLabel.textProperty().isBound }.forEach { it.valueLabel.textProperty().unbind() }
        settingsList.items.stream().filter { it.valueLabel.textProperty().isBound }.forEach { it.valueLabel.textProperty().unbind() }

        currentAgent.setTabOpened(false)
        currentAgent.lastStateUpdate.removeListener(listener2)

        currentAgent.clearAllDataStructures()

        serie1.data = null
        serieFree.data = null
        serieUsed.data = null
        seriePktSent.data = null
    }

    /**
     * The "0" values are placeholders that the bindings below replace at once.
     */
    private fun setupAgentDetailsList() {
        val p1 = ListEntry(
                "Version", "0"
        )
        val p2 = ListEntry(
                "Connected From", "0"
        )
        val p3 = ListEntry(
                "Started At", "0"
        )
        val p4 = ListEntry(
                "Uptime", "0"
        )
        val p5 = ListEntry(
                "Last Update", "0"
        )

        p4.valueLabel.textProperty().bind(currentAgent.uptime)
        p3.valueLabel.textProperty().bind(
                Bindings.createStringBinding(
                        {
                            // A start time of 0 is shown as "offline".
                            val t1 = currentAgent.startedAt.get()
                            if (t1 == 0L) "offline" else formatter.format(t1.toLocalDateTime())
                        }, currentAgent.startedAt
                )
        )

        p1.valueLabel.textProperty().bind(Bindings.createStringBinding({ currentAgent.agentVersion.get() }, currentAgent.agentVersion))
        p2.valueLabel.textProperty().bind(currentAgent.connectedFrom)

        p5.valueLabel.textProperty().bind(
                Bindings.createStringBinding(
                        {
                            // Besides producing the text, this computation swaps CSS classes on
                            // the same label, removing both before adding one so at most one is
                            // present. Example: 20000 ms is over 15000 and gets "below-red", shown
                            // as "- " plus the elapsed time.
                            val t1 = currentAgent.lastStatusUpdateReceivedAgo.get()
                            p5.valueLabel.styleClass.removeAll("below-red", "above-green")
                            p5.valueLabel.styleClass.add(if (t1 > ALERT_MIN_TIME) "below-red" else "above-green")
                            "- " + t1.toElapsedTime(true)
                        }, currentAgent.lastStatusUpdateReceivedAgo))

        detailsList.items.addAll(p1, p2, p3, p4, p5)
        // Mouse-transparent and unfocusable, so the rows are display only; the other lists below
        // are set up the same way except confList, which stays mouse-enabled.
        detailsList.isMouseTransparent = true
        detailsList.isFocusTraversable = false
        detailsList.selectionModel.selectionMode = SelectionMode.SINGLE
        detailsList.cellFactory = UIAgentDetailsSetupAgentDetailsListClosure4x1
    }

    /**
     * Saturation has no binding of its own. Its text is reset whenever the Sent or Dropped binding
     * recomputes, so it follows both counts. Sent uses the locale integer format and Dropped the
     * shared format field.
     */
    private fun setupPacketsList() {
        val p1 = ListEntry(
                "Sent", "0"
        )

        val p2 = ListEntry(
                "Dropped", "0"
        )

        val p3 = ListEntry(
                "Saturation", "0"
        )

        val p4 = ListEntry(
                "Size Sent", "0 B"
        )

        p1.valueLabel.textProperty().bind(
                Bindings.createStringBinding(
                        {
                            p3.valueLabel.text = callsSaturationEval()
                            NumberFormat.getIntegerInstance().format(currentAgent.callsSent.get())
                        }, currentAgent.callsSent
                )
        )

        p4.valueLabel.textProperty().bind(
                Bindings.createStringBinding(
                        {
                            // Appends the letter B to toSize's rendering of the byte count.
                            currentAgent.dataSent.get().toSize() + 'B'
                        }, currentAgent.dataSent
                )
        )

        p2.valueLabel.textProperty().bind(
                Bindings.createStringBinding(
                        {
                            p3.valueLabel.text = callsSaturationEval()
                            format.format(currentAgent.callsDropped.get())
                        }, currentAgent.callsDropped
                )
        )

        packetsList.items.addAll(p1, p2, p3, p4)
        packetsList.isMouseTransparent = true
        packetsList.isFocusTraversable = false
        packetsList.selectionModel.selectionMode = SelectionMode.SINGLE
        packetsList.cellFactory = UIAgentDetailsSetupPacketsListClosure4x1
    }

    /**
     * Current is built with an action, so its value is a Hyperlink. That action checks the entry's
     * text and, unless it is "none", looks up UiMain in controllersRegistry and passes the active
     * configuration cast to SuperConfiguration.
     */
    private fun setupConfList(list: ListView<ListEntry>) {

        val p1 = ListEntry(
                "Current", "none"
        ) {
            if (it.valueLabel.text != "none") {
                val mwc = controllersRegistry[MAIN_CONTROLLER] as UiMain
                mwc.showConfigurationsViewRemote(currentAgent.activeConfigurationProp.get() as SuperConfiguration)
            }
        }

        val p2 = ListEntry(
                "Deployed At", "0"
        )

        // A configurationUpdated of 0 is shown as "unknown".
        p2.valueLabel.textProperty().bind(Bindings.createStringBinding({
            val t1 = currentAgent.configurationUpdated.get()
            if (t1 == 0L) "unknown" else formatter.format(t1.toLocalDateTime())
        }, currentAgent.configurationUpdated))

        // Recomputes on each change of activeConfigurationProp. If the agent is not connected at
        // that moment, it also clears the instrumented methods, free and used memory, and data
        // size sent lists. CPU usage data is left as is.
        p1.valueLabel.textProperty().bind(Bindings.createStringBinding({
            val activeConf = currentAgent.activeConfigurationProp.get()
            if (!currentAgent.isConnectedToManager.get()) {
                currentAgent.instrumentedMethods.clear()
                currentAgent.freeMemory.clear()
                currentAgent.usedMemory.clear()
                currentAgent.dataSizeSent.clear()
            }

            if (activeConf != null) activeConf.label.get() else "none"
        }, currentAgent.activeConfigurationProp))

        list.items.addAll(p1, p2)

        list.isFocusTraversable = false
        list.selectionModel.selectionMode = SelectionMode.SINGLE
        list.cellFactory = UIAgentDetailsSetupConfListClosure3x1
    }

    /**
     * Database is bound directly; Hot Methods and CPU Time turn their boolean properties into "ON"
     * or "OFF".
     */
    private fun setupSettingsList(list: ListView<ListEntry>) {

        val p1 = ListEntry(
                "Database", "none"
        )

        val p2 = ListEntry(
                "Hot Methods", "OFF"
        )

        val p3 = ListEntry(
                "CPU Time", "OFF"
        )

        p1.valueLabel.textProperty().bind(currentAgent.reportedDatabase)
        p2.valueLabel.textProperty().bind(Bindings.createStringBinding({ if (currentAgent.hotMethodsStatus.get()) "ON" else "OFF" }, currentAgent.hotMethodsStatus))
        p3.valueLabel.textProperty().bind(Bindings.createStringBinding({ if (currentAgent.cpuTimeStatus.get()) "ON" else "OFF" }, currentAgent.cpuTimeStatus))

        list.items.addAll(p1, p2, p3)
        list.isMouseTransparent = true
        list.isFocusTraversable = false
        list.selectionModel.selectionMode = SelectionMode.SINGLE
        list.cellFactory = UIAgentDetailsSetupSettingsListClosure3x1
    }

    /**
     * Each row has a small caption on the left and a bold value on the right. The value is a Label
     * when onLinkAction is null and a Hyperlink otherwise; in either case, callers bind
     * valueLabel's text.
     */
    class ListEntry(label: String, valueName: String, onLinkAction: ((ListEntry) -> Unit)? = null) {
        val style = "-fx-font-size: 1.1em; -fx-font-weight: bold; -fx-text-fill: -fx-text-inner-color"
        val valueLabel: Labeled
        val cell: Parent

        init {
            valueLabel = if (onLinkAction == null) Label(valueName).apply {
                style = this@ListEntry.style
            } else Hyperlink(valueName).apply {
                style = this@ListEntry.style
            }

            val al = Label(label).apply { style = "-fx-font-size: 0.9em;-fx-text-fill: -fx-text-inner-color" }
            val valueBox = HBox().apply {
                alignment = Pos.CENTER_RIGHT
                children.add(valueLabel)
            }
            // The value box grows to take the spare width, which pushes the value to the right
            // edge of the row.
            HBox.setHgrow(valueBox, Priority.ALWAYS)
            cell = HBox().apply {
                spacing = 3.0
                prefHeight = 40.0
                alignment = Pos.CENTER_LEFT
                children.addAll(al, valueBox)
            }
        }
    }

    /**
     * Columns read name and status through PropertyValueFactory, which finds the getters Kotlin
     * generates for these vals.
     */
    data class ClassLoaderStatus(val name: String, val status: String)

    /**
     * As a data class it compares and hashes by levelName only, since count and view are outside
     * the primary constructor. Each tile shows count in SI notation above the level name.
     */
    private data class LevelView(val levelName: String) {
        val count: LongProperty = SimpleLongProperty(0)
        val view: VBox

        init {
            val num = Label("0").apply {
                style = "-fx-font-size: 20px"
                textProperty().bind(Bindings.createStringBinding({ count.get().toSI() }, count))
            }

            val lev = Label(levelName).apply {
                style = "-fx-font-size: 12px"
            }

            view = VBox().apply {
                spacing = 12.0
                style = "-fx-padding: 12; -fx-background-color: -gardedor-grey-steel"
                maxHeight = 100.0
                // The chained assignments fix the tile at 100 by 100 pixels.
                minHeight = maxHeight
                minWidth = minHeight
                maxWidth = minHeight
                alignment = Pos.TOP_CENTER
                children.addAll(num, lev)
            }
        }
    }
}
