/*
 * Builds the per-agent details screen from its FXML layout and keeps it in step with one WSAgent
 * through JavaFX bindings and listeners. initialize() does the one-time wiring after the FXML
 * fields are injected: it attaches chart series, fills the info sections with ListEntry rows,
 * builds the logger-level popup and adds an options button over each chart. setup() then points
 * the series at the agent's observable data lists and binds the pane titles and status circles,
 * while onViewClosed() unbinds those titles and circles, marks the agent's tab closed and detaches
 * the data lists. Both setup() and onViewClosed() touch injected fields, so they only work once
 * the FXML root has been loaded.
 */
package com.gardedor.ws.ui.agents

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.api.AgentId.AgentType
import com.gardedor.common.JavaPlatform
import com.gardedor.ws.Defaults.MYGRAY
import com.gardedor.ws.Defaults.UI_GREEN
import com.gardedor.ws.Defaults.UI_RED
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.extensions.toSize
import com.gardedor.ws.extensions.toTimeAgo
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.service
import com.gardedor.ws.ui.EmptyView
import com.gardedor.ws.ui.Perspective
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.createCircle
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.components.PopupMenu
import com.gardedor.ws.ui.profiles.ProfilesView
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXPopup.PopupHPosition
import java.text.DecimalFormat
import java.text.NumberFormat.getIntegerInstance
import java.util.concurrent.TimeUnit
import javafx.beans.binding.Bindings
import javafx.beans.binding.Bindings.createStringBinding
import javafx.fxml.FXML
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.chart.NumberAxis
import javafx.scene.chart.StackedAreaChart
import javafx.scene.chart.XYChart
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.TitledPane
import javafx.scene.effect.GaussianBlur
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Circle

/**
 * One view serves exactly one agent: currentAgent is the source of every binding, listener and
 * chart series below, so a different agent needs a new instance.
 */
class AgentDetailsView(@JvmField internal val rootView: Perspective, val currentAgent: WSAgent) : View("agents/AgentDetails") {

    /**
     * Filled by the FXML loader by field name; as lateinit fields they throw if read before the
     * root is loaded.
     */
    @FXML private lateinit var uiMethodsGraph: StackedAreaChart<Number, Number>
    @FXML private lateinit var uiMemoryGraph: StackedAreaChart<Number, Number>
    @FXML private lateinit var graphCPU: StackedAreaChart<Number, Number>
    @FXML private lateinit var graphPackets: StackedAreaChart<Number, Number>
    @FXML private lateinit var chartFreeMemory: Label
    @FXML private lateinit var chartUsedMemory: Label
    /**
     * Each chart has a TitledPane, whose title is bound in setup(), and a StackPane, which acts as
     * the overlay that holds that chart's options button.
     */
    @FXML private lateinit var instrumentedMethodsPane: TitledPane
    @FXML private lateinit var imPane: StackPane
    @FXML private lateinit var memoryUsagePane: TitledPane
    @FXML private lateinit var muPane: StackPane
    @FXML private lateinit var cpuUsagePane: TitledPane
    @FXML private lateinit var cpuPane: StackPane
    @FXML private lateinit var dataSentPane: TitledPane
    @FXML private lateinit var dsPane: StackPane
    @FXML private lateinit var topHBox: HBox
    @FXML private lateinit var configurationPane: TitledPane
    @FXML private lateinit var leftVBox: VBox
    @FXML private lateinit var chartsBox: VBox
    @FXML private lateinit var detailsSection: VBox
    @FXML private lateinit var settingsSection: VBox
    @FXML private lateinit var packetsSection: VBox
    @FXML private lateinit var profileSection: VBox
    @FXML private lateinit var licenseSection: VBox
    @FXML private lateinit var logsSection: VBox
    @FXML private lateinit var agentName: Label

    /**
     * Series objects live as long as the view; setup() swaps in the agent's lists as their data
     * and onViewClosed() sets those lists back to null.
     */
    private val instrumentedMethodsSerie = XYChart.Series<Number, Number>()
    private val freeMemorySerie = XYChart.Series<Number, Number>()
    private val usedMemorySerie = XYChart.Series<Number, Number>()
    private val dtrSerie = XYChart.Series<Number, Number>()
    private val cpuUsageSerie = XYChart.Series<Number, Number>()

    /**
     * 15 seconds expressed in milliseconds (15000); a last-update age above this turns the "last
     * update" row red.
     */
    private val ALERT_MIN_TIME = TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS)
    /**
     * Both circles start red, but setup() binds their fill to the agent's status flags, so the red
     * is only visible before setup().
     */
    private val cpuStatusColor = createCircle(6.0, UI_RED)
    private val hotMethodsStatusColor = createCircle(6.0, UI_RED)
    /**
     * Placed over the CPU chart and shown whenever the agent's platform is not LINUX.
     */
    private val unsupportedPane = EmptyView("UNSUPPORTED", "This view is unsupported for the agent platform.")

    /**
     * Set to group digits in initialize(); used for the dropped-calls count.
     */
    private val format = DecimalFormat()
    /**
     * Filled with logger levels in initialize() and opened by clicking the "current" row of the
     * logs section.
     */
    private val levelsPopup = PopupMenu()

    override val root: Parent by fxml()

    /**
     * Runs the one-time wiring; the section setup calls need the injected VBoxes, and
     * checkCpuSupport needs cpuPane to already hold the unsupported overlay.
     */
    override fun initialize() {

        agentName.text = currentAgent.fullName

        // Series are attached here only once; later data changes come from replacing each series'
        // data list, not from re-adding series.
        uiMethodsGraph.data.add(instrumentedMethodsSerie)
        // Stacked area charts stack series in the order they were added, so free memory is drawn
        // above used memory and the top edge shows their sum.
        uiMemoryGraph.data.addAll(usedMemorySerie, freeMemorySerie)
        graphPackets.data.add(dtrSerie)
        graphCPU.data.add(cpuUsageSerie)

        usedMemorySerie.name = "Used"
        freeMemorySerie.name = "Free"
        dtrSerie.name = "Sent"

        // The overlay is added before the first checkCpuSupport() call, which then decides whether
        // it sits in front and is visible.
        cpuPane.children.add(unsupportedPane.root)
        checkCpuSupport()

        setupAgentDetailsSection()
        setupPacketsSection()
        setupProfileSection()
        setupSettingsSection()
        setupLicenseSection()
        setupLogsSection()

        // Runs the check again whenever the agent's platform property changes, so a platform
        // reported after the view opens still switches the overlay.
        currentAgent.platform.addListener { observableValue, jPlatform, t1 -> checkCpuSupport() }

        // Every level except SEVERE and WARNING becomes a popup item; choosing one asks the
        // service to switch this agent's logger to that level.
        AbstractLoggerLevel.values()
                .filter { it != AbstractLoggerLevel.SEVERE && it != AbstractLoggerLevel.WARNING }
                .forEach {loggerLevel ->

                    val item = Label(loggerLevel.level.name)
                    item.userData = loggerLevel

                    levelsPopup.addMenuItem(
                            loggerLevel.level.name,
                            action = {
                                service.switchLoggerLevel(currentAgent, loggerLevel)
                            })
                }

        // Small colored circles act as colour keys on the memory labels: semi-transparent red for
        // used memory and green for free memory.
        val circle = Circle()
        circle.centerX = 100.0
        circle.centerY = 100.0
        circle.radius = 8.0
        circle.fill = Color.rgb(225, 32, 32, 0.7)
        chartUsedMemory.graphic = circle

        val circle2 = Circle()
        circle2.centerX = 100.0
        circle2.centerY = 100.0
        circle2.radius = 8.0
        circle2.fill = Color.rgb(90, 215, 122, 0.7)
        chartFreeMemory.graphic = circle2

        // A single formatter instance is shared by the x axes of all four charts.
        val tickFormatter = AgentDetailsViewInitializeScClosure()

        (uiMethodsGraph.xAxis as NumberAxis).tickLabelFormatter = tickFormatter
        (uiMemoryGraph.xAxis as NumberAxis).tickLabelFormatter = tickFormatter
        (graphPackets.xAxis as NumberAxis).tickLabelFormatter = tickFormatter
        (graphCPU.xAxis as NumberAxis).tickLabelFormatter = tickFormatter

        (graphCPU.yAxis as NumberAxis).label = "%"

        // Starts the CPU chart with a fixed percentage scale instead of auto-ranging.
        cpuAutoRange(false)

        // Grouping adds thousands separators to formatted output, e.g. 1234567 becomes "1,234,567"
        // in a US locale; integer-only affects parsing only.
        format.isParseIntegerOnly = true
        format.isGroupingUsed = true

        // Every chart gets Move Up/Down options, but only the CPU menu is kept so that it can get
        // an extra item.
        chartOptionsMenu(dsPane, dataSentPane, chartsBox)
        chartOptionsMenu(imPane, instrumentedMethodsPane, chartsBox)
        chartOptionsMenu(muPane, memoryUsagePane, chartsBox)
        val menu3 = chartOptionsMenu(cpuPane, cpuUsagePane, chartsBox)
        // Flips the current auto-ranging state each time; switching back to manual restores the
        // 0–100 scale through cpuAutoRange(false).
        menu3.addMenuItem("Auto Range", action = { cpuAutoRange(!(graphCPU.yAxis as NumberAxis).isAutoRanging) })
    }

    /**
     * Any platform other than LINUX blurs the CPU pane and brings the overlay to the front; LINUX
     * removes the blur and hides the overlay behind the chart.
     */
    private fun checkCpuSupport() {
        if (currentAgent.platform.get() != JavaPlatform.LINUX) {
            cpuUsagePane.effect = GaussianBlur()
            unsupportedPane.root.toFront()
            unsupportedPane.root.isVisible = true
        } else {
            cpuUsagePane.effect = null
            unsupportedPane.root.toBack()
            unsupportedPane.root.isVisible = false
        }
    }

    /**
     * With auto=false the axis is pinned to an upper bound of 100 with a tick every 10, which
     * gives 11 labelled ticks from the default lower bound of 0; with auto=true the axis computes
     * its own range and the manual settings are left as they were.
     */
    private fun cpuAutoRange(auto: Boolean) {
        val yAxis = (graphCPU.yAxis as NumberAxis)
        yAxis.isAutoRanging = auto
        if (!auto) {
            yAxis.upperBound = 100.0
            yAxis.isMinorTickVisible = false
            yAxis.tickUnit = 10.0
        }
    }

    /**
     * Adds a 32x32 icon-only button to the overlay; a click shows the popup anchored at the button
     * and then passes o to onPopupRequest when one is given.
     */
    private fun addOverOptionsButton(overlay: StackPane,
                                     parent: Parent,
                                     popup: PopupMenu,
                                     popupPosition: PopupHPosition = PopupHPosition.LEFT,
                                     buttonPosition: Pos,
                                     o: Any? = null,
                                     onPopupRequest: ((Any?) -> Unit)? = null) {

        val button = JFXButton()
        button.styleClass.add("opt-button")
        button.ripplerFill = Color.valueOf("white")
        button.toFront()
        button.prefWidth = 32.0
        button.prefHeight = 32.0

        // The alignment only has an effect because the button is added to a StackPane (the
        // overlay) further down.
        StackPane.setAlignment(button, buttonPosition)

        // Bottom-aligned buttons are shifted up relative to the parent's height
        if (buttonPosition == Pos.BOTTOM_RIGHT || buttonPosition == Pos.BOTTOM_CENTER || buttonPosition == Pos.BOTTOM_LEFT) {
            // Recomputed whenever the parent's bounds or the button height change; for example a
            // 32 px button under a 300 px parent gives 64 − 300 = −236, so the button is moved 236
            // px up.
            button.translateYProperty().bind(
                    Bindings.createDoubleBinding(
                            { 2 * button.height - parent.boundsInParent.height },
                            parent.boundsInParentProperty(),
                            button.heightProperty()
                    ))
        }

        // Right-aligned positions get a 6 px right margin and left-aligned positions a 12 px left
        // margin; centre positions get no margin.
        if (buttonPosition == Pos.BOTTOM_RIGHT || buttonPosition == Pos.TOP_RIGHT) {
            StackPane.setMargin(button, Insets(0.0, 6.0, 0.0, 0.0))
        }

        if (buttonPosition == Pos.BOTTOM_LEFT || buttonPosition == Pos.TOP_LEFT) {
            StackPane.setMargin(button, Insets(0.0, 0.0, 0.0, 12.0))
        }

        button.graphic = makeIcon("/img/navigation-menu-vertical@32x2.png", 24)
        button.contentDisplay = ContentDisplay.GRAPHIC_ONLY
        // The popup is shown first, and the optional callback runs after it.
        button.setOnAction {
                                               popup.show(button, PopupMenu.HPosition.LEFT)
                                               onPopupRequest?.invoke(o)
                                           }

        overlay.children.add(button)
    }

    /**
     * Builds a popup with Move Up and Move Down actions that work on this chart's StackPane inside
     * chartsContainer, places the opening button at the bottom right of the chart, and returns the
     * menu so callers can add more items.
     */
    private fun chartOptionsMenu(stackPane: StackPane, titledPane: TitledPane, chartsContainer: VBox): PopupMenu {
        val menu = PopupMenu()
        menu.addMenuItem("Move Up", iconPath = "arrow-thick-up-3@32x2.png", action = AgentDetailsViewChartOptionsMenuMenuControllerClosure1x1(chartsContainer, stackPane))
        menu.addMenuItem("Move Down", iconPath = "arrow-thick-down-3@32x2.png", action = AgentDetailsViewChartOptionsMenuMenuControllerClosure1x2(chartsContainer, stackPane))
        addOverOptionsButton(stackPane, titledPane, menu, PopupHPosition.RIGHT, Pos.BOTTOM_RIGHT)
        return menu
    }

    /**
     * Connects the view to the agent's live data: it marks the agent's tab as opened, then shares
     * the agent's observable lists with the chart series so that new points appear without any
     * copying here.
     */
    fun setup() {

        currentAgent.setTabOpened(true)
        instrumentedMethodsSerie.data = currentAgent.instrumentedMethods
        freeMemorySerie.data = currentAgent.freeMemory
        usedMemorySerie.data = currentAgent.usedMemory
        dtrSerie.data = currentAgent.dataSizeSent
        cpuUsageSerie.data = currentAgent.cpuUsageData

        // Chart animation is switched off once the live lists are attached.
        setAnimateCharts(false)

        // For FREE_AGENT agents the instrumented-methods chart and the configuration pane are
        // removed from their containers, so their bindings below still exist but are not shown.
        if (currentAgent.agent.type == AgentType.FREE_AGENT) {
            topHBox.children.remove(instrumentedMethodsPane)
            leftVBox.children.remove(configurationPane)
        }

        // Uses the locale's integer format, e.g. a count of 12345 gives "Instrumented Methods
        // Count [12,345]" in a US locale.
        instrumentedMethodsPane.textProperty().bind(
            createStringBinding({
                "Instrumented Methods Count [" + getIntegerInstance().format(currentAgent.instrumentedMethodsCount.get()) + ']'
            }, currentAgent.instrumentedMethodsCount)
        )

        // Two decimals, e.g. a value of 3.14159 gives "CPU Usage [3.14]".
        cpuUsagePane.textProperty().bind(
            createStringBinding({
                "CPU Usage [%.2f]".format(currentAgent.currentCPUUsageProperty.get())
            }, currentAgent.currentCPUUsageProperty)
        )

        dataSentPane.textProperty().bind(
            createStringBinding({
                "Data Transfer Rate [" + getIntegerInstance().format(currentAgent.currentDataThroughput.get()) + ']'
            }, currentAgent.currentDataThroughput)
        )

        // The total is used plus free memory, e.g. 200 used and 800 free gives "Memory Usage
        // [200/1,000]"; the text is recomputed when currentUsedMemory changes.
        memoryUsagePane.textProperty().bind(
            createStringBinding({
                "Memory Usage [" +
                        getIntegerInstance().format(currentAgent.currentUsedMemory.get()) + '/' +
                        getIntegerInstance().format(currentAgent.currentFreeMemory.get() + currentAgent.currentUsedMemory.get()) + ']'
            }, currentAgent.currentUsedMemory)
        )

        // The circle is green while the flag is true and MYGRAY while it is false.
        cpuStatusColor.fillProperty()
                .bind(Bindings.`when`(currentAgent.cpuTimeStatus)
                        .then(UI_GREEN).otherwise(MYGRAY))

        hotMethodsStatusColor.fillProperty()
                .bind(Bindings.`when`(currentAgent.hotMethodsStatus)
                        .then(UI_GREEN).otherwise(MYGRAY))
    }

    private fun setAnimateCharts(animate: Boolean) {
        uiMethodsGraph.animated = animate
        uiMemoryGraph.animated = animate
        graphPackets.animated = animate
        graphCPU.animated = animate
    }

    /**
     * Undoes setup(): it unbinds the status circles and two pane titles, marks the tab closed,
     * clears the agent's data structures and detaches the series lists.
     */
    fun onViewClosed() {
        cpuStatusColor.fillProperty().unbind()
        hotMethodsStatusColor.fillProperty().unbind()
        instrumentedMethodsPane.textProperty().unbind()
        cpuUsagePane.textProperty().unbind()
        currentAgent.setTabOpened(false)
        currentAgent.clearAllDataStructures()
        instrumentedMethodsSerie.data = null
        freeMemorySerie.data = null
        usedMemorySerie.data = null
        dtrSerie.data = null
    }

    /**
     * Builds nine info rows; application and instance name are set once, while every other row is
     * bound to an agent property, so their placeholder text is replaced straight away.
     */
    private fun setupAgentDetailsSection() {

        val appItem = ListEntry ("application", "none")
        val nameItem = ListEntry ("name", "none")
        val versionItem = ListEntry ("version", "0")
        val platformItem = ListEntry ("platform", "unknown")
        val jvmItem = ListEntry ("jvm", "unknown")
        val addressItem = ListEntry ("connected from", "-")
        val startupItem = ListEntry ("started at", "0")
        val uptimeItem = ListEntry ("uptime", "0")
        val lastItem = ListEntry ("last update", "0")

        // Plain assignments, not bindings, so these two values are not refreshed later.
        appItem.valueLabel.text = currentAgent.applicationName
        nameItem.valueLabel.text = currentAgent.agent.instanceName

        uptimeItem.valueLabel.textProperty().bind(currentAgent.uptime)

        // A timestamp of 0 means the value is not known yet and is shown as "-".
        startupItem.valueLabel.textProperty().bind(
            createStringBinding({
                val t = currentAgent.startedAt.get()
                (if (t == 0L) "-" else t.toTimeDateString())
            }, currentAgent.startedAt)
        )

        versionItem.valueLabel.textProperty().bind(
            createStringBinding({
                currentAgent.agentVersion.get()
            }, currentAgent.agentVersion)
        )

        platformItem.valueLabel.textProperty().bind(
            createStringBinding({
                currentAgent.platform.get().desc
            }, currentAgent.platform)
        )

        jvmItem.valueLabel.textProperty().bind(
            createStringBinding({
                currentAgent.jvmVersion.get().toString()
            }, currentAgent.jvmVersion)
        )

        addressItem.valueLabel.textProperty().bind(
            createStringBinding({
                currentAgent.connectedFrom.get().toString()
            }, currentAgent.connectedFrom)
        )

        // Besides producing the text, the binding swaps style classes: removing both classes first
        // leaves exactly one of them, e.g. an age of 20000 ms (> 15000) gives "below-red" and 5000
        // ms gives "above-green".
        lastItem.valueLabel.textProperty().bind(
            createStringBinding({
                val t = currentAgent.lastStatusUpdateReceivedAgo.get()
                lastItem.valueLabel.styleClass.removeAll("below-red", "above-green")
                lastItem
                        .valueLabel
                        .styleClass
                        .add(if (t > ALERT_MIN_TIME) "below-red" else "above-green")
                "- " + t.toTimeAgo()
            }, currentAgent.lastStatusUpdateReceivedAgo)
        )

        // The order of addAll sets the display order, which places "connected from" before
        // platform and jvm.
        with(detailsSection.children) {
            addAll(
                    appItem.cell,
                    nameItem.cell,
                    versionItem.cell,
                    addressItem.cell,
                    platformItem.cell,
                    jvmItem.cell,
                    startupItem.cell,
                    uptimeItem.cell,
                    lastItem.cell)
        }
    }

    /**
     * Builds four rows showing call counts and sent data size, each bound to its own agent
     * property.
     */
    private fun setupPacketsSection() {

        val dataSentItem = ListEntry ("sent", "0")
        val dataDroppedItem = ListEntry ("dropped", "0")
        val saturationItem = ListEntry ("saturation", "0")
        val dataSizeItem = ListEntry ("size sent", "0 B")

        dataSentItem.valueLabel.textProperty().bind(
            createStringBinding({
                getIntegerInstance().format(currentAgent.callsSent.get())
            }, currentAgent.callsSent)
        )

        saturationItem.valueLabel.textProperty().bind(
                createStringBinding({
                    // Shows the complement of callsSaturation as a percentage, e.g. 0.25 gives
                    // "75.00 %".
                    String.format("%.2f %%", (1 - currentAgent.callsSaturation.get()) * 100)
                }, currentAgent.callsSaturation)
        )

        dataSizeItem.valueLabel.textProperty().bind(
            createStringBinding({
                // The size text from toSize() gets a "B" suffix.
                currentAgent.dataSent.get().toSize() + "B"
            }, currentAgent.dataSent)
        )

        dataDroppedItem.valueLabel.textProperty().bind(
            createStringBinding({
                // Uses the shared grouping formatter set up in initialize().
                format.format(currentAgent.callsDropped.get())
            }, currentAgent.callsDropped)
        )

        with(packetsSection.children) {
            addAll(
                    dataSentItem.cell,
                    dataDroppedItem.cell,
                    saturationItem.cell,
                    dataSizeItem.cell)
        }
    }

    /**
     * The "current" row is clickable and opens the logger-level popup to the right of its name
     * label; warnings and errors are counts formatted per locale.
     */
    private fun setupLogsSection() {

        val currentItem = ListEntry("current", "no") {
            levelsPopup.show(it.nameLabel, PopupMenu.HPosition.RIGHT)
        }
        val warnsItem = ListEntry("warnings", "0")
        val errorsItem = ListEntry("errors", "0")

        currentItem.valueLabel.textProperty().bind(createStringBinding({
            // A null logger level is shown as "unknown".
            if (currentAgent.loggerLevel.get() != null) currentAgent.loggerLevel.get().level.name else "unknown"
        }, currentAgent.loggerLevel))

        warnsItem.valueLabel.textProperty().bind(createStringBinding({
            getIntegerInstance().format(currentAgent.loggerLevelWarning.get())
        }, currentAgent.loggerLevelWarning))

        errorsItem.valueLabel.textProperty().bind(createStringBinding({
            getIntegerInstance().format(currentAgent.loggerLevelError.get())
        }, currentAgent.loggerLevelError))

        with(logsSection.children) {
            addAll(
                    currentItem.cell,
                    warnsItem.cell,
                    errorsItem.cell)
        }
    }

    /**
     * The "assigned" row shows only an icon: a certified ribbon when a database is assigned, an
     * alert triangle otherwise.
     */
    private fun setupLicenseSection() {

        val assignedItem = ListEntry("assigned", "no")
        val updatedItem = ListEntry("updated at", "")

        assignedItem.valueLabel.contentDisplay = ContentDisplay.GRAPHIC_ONLY

        assignedItem.valueLabel.graphicProperty().bind(Bindings.createObjectBinding({
           if (currentAgent.hasDatabaseAssigned.get())
              makeIcon("/img/streamline-icon-certified-ribbon@32x32.png")
           else
              makeIcon("/img/streamline-icon-alert-triangle@32x32.png")
        }, currentAgent.hasDatabaseAssigned))

        // As elsewhere, a time of 0 is shown as "-".
        updatedItem.valueLabel.textProperty().bind(createStringBinding({
            val t = currentAgent.databaseUpdateTime.get()
            if (t == 0L) "-" else t.toTimeDateString()
        }, currentAgent.databaseUpdateTime))

        with(licenseSection.children) {
            addAll(
                assignedItem.cell,
                updatedItem.cell)
        }
    }

    /**
     * Clicking "current" only acts when a profile name is shown: it looks up the profiles view by
     * its base name in controllersRegistry, casts it to ProfilesView (throwing if the entry is of
     * another type) and asks it about the agent's current profile.
     */
    private fun setupProfileSection() {

        val currentItem = ListEntry("current", "none") {
            if (it.valueLabel.text != "none") {
                val uiProfiles = controllersRegistry[UiMain.VIEW.Profiles.baseName] as ProfilesView
                uiProfiles.getActiveProfile(currentAgent.currentProfile.get(), AgentDetailsViewSetupProfileSectionCurrentItemClosure1x1(this))
            }
        }
        val updatedItem = ListEntry("updated at", "-")

        updatedItem.valueLabel.textProperty().bind(createStringBinding({
            val t = currentAgent.configurationUpdated.get()
            if (t == 0L) "-" else t.toTimeDateString()
        }, currentAgent.configurationUpdated))

        // A null profile shows "none", and that text is exactly what makes the click handler above
        // do nothing.
        currentItem.valueLabel.textProperty().bind(createStringBinding({
            val activeConf = currentAgent.currentProfile.get()
            if (activeConf != null) activeConf.label.get() else "none"
        }, currentAgent.currentProfile))

        with(profileSection.children) {
            addAll(
                currentItem.cell,
                updatedItem.cell)
        }
    }

    /**
     * Three on/off rows drawn as 16 px icons: a check circle when the flag is true and a delete
     * icon when it is false.
     */
    private fun setupSettingsSection() {

        val hotMethodsItem = ListEntry("hot methods enabled", "OFF")
        val cpuItem = ListEntry("cpu time enabled", "OFF")
        val netItem = ListEntry("net activity", "OFF")

        hotMethodsItem.valueLabel.contentDisplay = ContentDisplay.GRAPHIC_ONLY
        hotMethodsItem.valueLabel.graphicProperty().bind(Bindings.createObjectBinding({
            if (currentAgent.hotMethodsStatus.get())
                makeIcon("/img/streamline-icon-check-circle-1@32x32.png", 16)
            else
                makeIcon("/img/streamline-icon-delete-2-sb@32x32.png", 16)
        }, currentAgent.hotMethodsStatus))

        cpuItem.valueLabel.contentDisplay = ContentDisplay.GRAPHIC_ONLY
        cpuItem.valueLabel.graphicProperty().bind(Bindings.createObjectBinding({
            if (currentAgent.cpuTimeStatus.get())
                makeIcon("/img/streamline-icon-check-circle-1@32x32.png", 16)
            else
                makeIcon("/img/streamline-icon-delete-2-sb@32x32.png", 16)
        }, currentAgent.cpuTimeStatus))

        netItem.valueLabel.contentDisplay = ContentDisplay.GRAPHIC_ONLY
        netItem.valueLabel.graphicProperty().bind(Bindings.createObjectBinding({
            if (currentAgent.netActivityStatus.get())
                makeIcon("/img/streamline-icon-check-circle-1@32x32.png", 16)
            else
                makeIcon("/img/streamline-icon-delete-2-sb@32x32.png", 16)
        }, currentAgent.netActivityStatus))

        with(settingsSection.children) {
            addAll(
                    hotMethodsItem.cell,
                    cpuItem.cell,
                    netItem.cell)
        }
    }

    /**
     * One label/value row: the name sits on the left and the value is pushed to the right edge;
     * with onLinkAction the name gets link styling and a pencil icon, and a click hands the entry
     * itself to the callback so the handler can read its labels.
     */
    class ListEntry(label: String, valueName: String, onLinkAction: ((ListEntry) -> Unit)? = null) {

        /**
         * Assigned exactly once in init, after both labels exist.
         */
        val cell : Parent
        /**
         * Shows valueName as a placeholder until a caller sets or binds the text.
         */
        val valueLabel = Label(valueName).apply { styleClass.add("value-label") }
        val nameLabel = if (onLinkAction == null) {
            Label(label).apply { styleClass.add("info-label") }
        } else {
            Label(label).apply {
                styleClass.add("link-css")
                style = "-fx-text-fill: black;"
                graphic = makeIcon("/img/streamline-icon-pencil-write@32x32.png")
                contentDisplay = ContentDisplay.RIGHT
                setOnMouseClicked { onLinkAction(this@ListEntry) }
            }
        }

        init {

            // This box grows to fill the remaining width, which pushes the right-aligned value to
            // the row's far edge.
            val box1 = HBox()
            box1.alignment = Pos.CENTER_RIGHT
            box1.children.add(valueLabel)
            box1.style = "-fx-font-size: 16px"
            HBox.setHgrow(box1, Priority.ALWAYS)

            val box2 = HBox()
            box2.spacing = 3.0
            // The 1 px bottom background inset leaves a thin strip unpainted, which shows as a
            // separator line between stacked rows.
            box2.style = "-fx-background-color: white; -fx-padding: 6; -fx-background-insets: 0 0 1 0"
            box2.minHeight = 40.0
            box2.alignment = Pos.CENTER_LEFT
            box2.children.addAll(nameLabel, box1)

            cell = box2
        }
    }

    data class ClassLoaderStatus(val name: String, val status: String)
}
