/*
 * Shows one monitored agent's details in a JavaFX view: four stacked-area charts (instrumented
 * methods, memory, CPU, data sent) and side lists of agent facts, packet counters, profile,
 * settings, license and logger state. `initialize` runs first on the FXML-injected nodes and
 * builds static parts: chart series, axis formatting, per-chart option menus and the logger-level
 * popup. `setup` then attaches the series to the agent's live data lists and binds pane titles and
 * status circles. `onViewClosed` undoes much of that and tells the agent to clear its data. Most
 * displayed values are JavaFX bindings on the agent's observable properties, so the view updates
 * with no polling code.
 */
package com.gardedor.ws.ui.agents

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.api.AgentId
import com.gardedor.common.JavaPlatform
import com.gardedor.ws.Defaults
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.service
import com.gardedor.ws.extensions.toSize
import com.gardedor.ws.extensions.toTimeAgo
import com.gardedor.ws.extensions.toTimeDateString
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.ui.EmptyView
import com.gardedor.ws.ui.Perspective
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.createCircle
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.components.PopupMenu
import com.gardedor.ws.ui.profiles.ProfilesView
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXPopup
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.concurrent.TimeUnit
import javafx.beans.binding.Bindings
import javafx.fxml.FXML
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.chart.NumberAxis
import javafx.scene.chart.StackedAreaChart
import javafx.scene.chart.XYChart.Series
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
 * The view takes the perspective that hosts it and the agent it displays; the agent stays fixed
 * for the view's lifetime, so every binding below reads from that one object.
 */
class AgentDetailsView(@JvmField val rootView: Perspective, val currentAgent: WSAgent) : View("agents/AgentDetails") {
	// methods
	@FXML private lateinit var uiMethodsGraph: StackedAreaChart<Number, Number>
	// memory
	@FXML private lateinit var uiMemoryGraph: StackedAreaChart<Number, Number>
	// cpu
	@FXML private lateinit var graphCPU: StackedAreaChart<Number, Number>
	// transfer
	@FXML private lateinit var graphPackets: StackedAreaChart<Number, Number>

	@FXML private lateinit var chartFreeMemory: Label
	@FXML private lateinit var chartUsedMemory: Label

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
	 * These series are created empty here and only get their data lists in `setup`, so the charts
	 * stay blank until `setup` is called.
	 */
	private val instrumentedMethodsSerie = Series<Number, Number>()
	private val freeMemorySerie = Series<Number, Number>()
	private val usedMemorySerie = Series<Number, Number>()
	private val dtrSerie = Series<Number, Number>()
	private val cpuUsageSerie = Series<Number, Number>()

	/**
	 * Threshold for the "last update" colouring: 15 seconds converted to 15000 milliseconds, the
	 * unit `lastStatusUpdateReceivedAgo` is compared in.
	 */
	private val ALERT_MIN_TIME = TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS)
	private val cpuStatusColor = createCircle(6.0, Defaults.UI_RED)
	private val hotMethodsStatusColor = createCircle(6.0, Defaults.UI_RED)
	private val unsupportedPane = EmptyView("UNSUPPORTED", "This view is unsupported for the agent platform.")
	/**
	 * Configured in `initialize` for integer-only parsing with grouping; it formats the
	 * dropped-calls count.
	 */
	private val format = DecimalFormat()
	/**
	 * Filled in `initialize` with one item per allowed logger level and opened from the logs
	 * section's "current" entry.
	 */
	private val levelsPopup = PopupMenu()

	override val root: Parent by fxml()

	override fun initialize() {
		agentName.text = currentAgent.fullName
		// The memory chart holds two series, used then free, so the stacked area draws used memory
		// at the bottom.
		uiMethodsGraph.data.add(instrumentedMethodsSerie)
		uiMemoryGraph.data.addAll(usedMemorySerie, freeMemorySerie)
		graphPackets.data.add(dtrSerie)
		graphCPU.data.add(cpuUsageSerie)

		usedMemorySerie.name = "Used"
		freeMemorySerie.name = "Free"
		dtrSerie.name = "Sent"
		// The unsupported notice is layered into the CPU stack pane once here; `checkCpuSupport`
		// only moves it to the front or back and toggles its visibility.
		cpuPane.children.add(unsupportedPane.root)
		// Called directly for the current platform value because the listener added below fires
		// only on later changes.
		checkCpuSupport()

		setupAgentDetailsSection()
		setupPacketsSection()
		setupProfileSection()
		setupSettingsSection()
		setupLicenseSection()
		setupLogsSection()

		currentAgent.platform.addListener { _, _, _ -> checkCpuSupport() }
		// SEVERE and WARNING are left out, so the popup offers only the remaining levels; picking
		// one asks the service to switch this agent's logger level.
		AbstractLoggerLevel.values().filter { it != AbstractLoggerLevel.SEVERE && it != AbstractLoggerLevel.WARNING }.forEach { level ->
			val item = Label(level.level.name)
			item.userData = level
			levelsPopup.addMenuItem(level.level.name) { service.switchLoggerLevel(currentAgent, level) }
		}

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

		val tickFormatter = AgentDetailsViewInitializeScClosure()
		(uiMethodsGraph.xAxis as NumberAxis).tickLabelFormatter = tickFormatter
		(uiMemoryGraph.xAxis as NumberAxis).tickLabelFormatter = tickFormatter
		(graphPackets.xAxis as NumberAxis).tickLabelFormatter = tickFormatter
		(graphCPU.xAxis as NumberAxis).tickLabelFormatter = tickFormatter
		// The CPU axis is labelled as a percentage and starts with auto-ranging off, fixed to an
		// upper bound of 100.
		val cpuYAxis = graphCPU.yAxis as NumberAxis
		cpuYAxis.label = "%"
		cpuAutoRange(false)

		format.isParseIntegerOnly = true
		format.isGroupingUsed = true

		// Each chart gets its own options menu with move up and move down entries; only the CPU
		// menu is kept so it can get an extra entry.
		chartOptionsMenu(dsPane, dataSentPane, chartsBox)
		chartOptionsMenu(imPane, instrumentedMethodsPane, chartsBox)
		chartOptionsMenu(muPane, memoryUsagePane, chartsBox)
		val menu = chartOptionsMenu(cpuPane, cpuUsagePane, chartsBox)
		// Toggles auto-ranging: if it is on, the next click switches it off and restores the fixed
		// 0–100 style axis, and the reverse.
		menu.addMenuItem("Auto Range") { cpuAutoRange(!cpuYAxis.isAutoRanging) }
	}

	/**
	 * Only LINUX agents get a usable CPU chart; any other platform value blurs the pane and raises
	 * the unsupported notice above it.
	 */
	private fun checkCpuSupport() {
		if(currentAgent.platform.get() != JavaPlatform.LINUX) {
			cpuUsagePane.effect = GaussianBlur()
			unsupportedPane.root.toFront()
			unsupportedPane.root.isVisible = true
		}
		else {
			cpuUsagePane.effect = null
			unsupportedPane.root.toBack()
			unsupportedPane.root.isVisible = false
		}
	}

	/**
	 * Turning auto-ranging off also resets the upper bound to 100 with a tick every 10, giving ten
	 * major intervals and no minor ticks; turning it on leaves those settings for the axis to
	 * override.
	 */
	private fun cpuAutoRange(auto: Boolean) {
		val yAxisCPU = graphCPU.yAxis as NumberAxis
		yAxisCPU.isAutoRanging = auto
		if(!auto) {
			yAxisCPU.upperBound = 100.0
			yAxisCPU.isMinorTickVisible = false
			yAxisCPU.tickUnit = 10.0
		}
	}

	/**
	 * Puts a 32×32 icon-only button over a chart's stack pane; clicking it shows the popup next to
	 * the button, then passes `o` to `onPopupRequest` if that callback was given.
	 */
	private fun addOverOptionsButton(overlay: StackPane, parent: Parent, popup: PopupMenu, popupPosition: JFXPopup.PopupHPosition =
	JFXPopup.PopupHPosition.LEFT, buttonPosition: Pos, o: Any? = null, onPopupRequest: ((Any?) -> Unit)? = null) {
		val button = JFXButton()
		button.styleClass.add("opt-button")
		button.ripplerFill = Color.valueOf("white")
		button.toFront()
		button.setPrefSize(32.0, 32.0)
		button.apply {
			StackPane.setAlignment(this, buttonPosition)
			// For bottom positions the vertical offset is recomputed whenever the parent's bounds
			// or the button height change, for example 2 × 32 − 300 = −236 for a 32px button in a
			// 300px pane.
			if(buttonPosition == Pos.BOTTOM_RIGHT || buttonPosition == Pos.BOTTOM_CENTER || buttonPosition == Pos.BOTTOM_LEFT) {
				// shift the button up so it stays inside the parent's bottom edge
				translateYProperty().bind(Bindings.createDoubleBinding({ 2 * height - parent.boundsInParent.height }, parent.boundsInParentProperty(), heightProperty()))
			}
			// Right-aligned buttons get a 6px right margin and left-aligned ones a 12px left
			// margin; centred positions get no margin.
			if(buttonPosition == Pos.BOTTOM_RIGHT || buttonPosition == Pos.TOP_RIGHT) StackPane.setMargin(this, Insets(0.0, 6.0, 0.0, 0.0))
			if(buttonPosition == Pos.BOTTOM_LEFT || buttonPosition == Pos.TOP_LEFT) StackPane.setMargin(this, Insets(0.0, 0.0, 0.0, 12.0))
			graphic = makeIcon("/img/navigation-menu-vertical@32x2.png", 24)
			contentDisplay = ContentDisplay.GRAPHIC_ONLY

			setOnAction {
				popup.show(button, PopupMenu.HPosition.LEFT)
				onPopupRequest?.invoke(o)
			}
		}
		overlay.children.add(button)
	}

	/**
	 * Both move items get the charts container and this chart's stack pane. The button always sits
	 * bottom-right of the titled pane, and the menu is returned so callers can append items.
	 */
	private fun chartOptionsMenu(stackPane: StackPane, titledPane: TitledPane, chartsContainer: VBox): PopupMenu {
		val menu = PopupMenu()
		menu.addMenuItem("Move Up", "arrow-thick-up-3@32x2.png", 0, AgentDetailsViewChartOptionsMenuMenuControllerClosure1x1(chartsContainer, stackPane))
		menu.addMenuItem("Move Down", "arrow-thick-down-3@32x2.png", 0, AgentDetailsViewChartOptionsMenuMenuControllerClosure1x2(chartsContainer, stackPane))
		addOverOptionsButton(stackPane, titledPane, menu, JFXPopup.PopupHPosition.RIGHT, Pos.BOTTOM_RIGHT)
		return menu
	}

	/**
	 * Must run after `initialize`, because it binds titles on panes and fills series that
	 * `initialize` registered with the charts. It marks the agent's tab as open and points each
	 * series at the agent's own data list, so new points from the agent show up in the charts
	 * directly.
	 */
	fun setup() {
		currentAgent.setTabOpened(true)
		instrumentedMethodsSerie.data = currentAgent.instrumentedMethods
		freeMemorySerie.data = currentAgent.freeMemory
		usedMemorySerie.data = currentAgent.usedMemory
		dtrSerie.data = currentAgent.dataSizeSent
		cpuUsageSerie.data = currentAgent.cpuUsageData
		// Chart animation is turned off while the charts are fed live data.
		setAnimateCharts(false)
		// A FREE_AGENT has no instrumented-methods chart or configuration pane; both are taken out
		// of their containers, not just hidden.
		if(currentAgent.agent.type == AgentId.AgentType.FREE_AGENT) {
			topHBox.children.remove(instrumentedMethodsPane)
			leftVBox.children.remove(configurationPane)
		}
		// Titles use the default locale's integer format, so 12345 methods shows as "Instrumented
		// Methods Count [12,345]" in an English locale.
		instrumentedMethodsPane.textProperty().bind(
			Bindings.createStringBinding({ "Instrumented Methods Count [${NumberFormat.getIntegerInstance().format(currentAgent.instrumentedMethodsCount.get())}]" }, currentAgent.instrumentedMethodsCount)
		)
		// CPU usage is shown with two decimals, for example 37.456 becomes "CPU Usage [37.46]".
		cpuUsagePane.textProperty().bind(
			Bindings.createStringBinding({ "CPU Usage [${String.format("%.2f", currentAgent.currentCPUUsageProperty.get())}]" }, currentAgent.currentCPUUsageProperty)
		)
		dataSentPane.textProperty().bind(
			Bindings.createStringBinding({ "Data Transfer Rate [${NumberFormat.getIntegerInstance().format(currentAgent.currentDataThroughput.get())}]" }, currentAgent.currentDataThroughput)
		)
		// The second number is the total, free plus used: used 300 and free 700 shows as
		// "[300/1,000]".
		memoryUsagePane.textProperty().bind(
			Bindings.createStringBinding({ "Memory Usage [${NumberFormat.getIntegerInstance().format(currentAgent.currentUsedMemory.get())}/${NumberFormat.getIntegerInstance().format(currentAgent.currentFreeMemory.get() + currentAgent.currentUsedMemory.get())}]" }, currentAgent.currentUsedMemory)
		)
		// Both status circles are filled green while the matching agent flag is true and gray
		// otherwise.
		cpuStatusColor.fillProperty().bind(Bindings.`when`(currentAgent.cpuTimeStatus).then(Defaults.UI_GREEN).otherwise(Defaults.MYGRAY))
		hotMethodsStatusColor.fillProperty().bind(Bindings.`when`(currentAgent.hotMethodsStatus).then(Defaults.UI_GREEN).otherwise(Defaults.MYGRAY))
	}

	private fun setAnimateCharts(animate: Boolean) {
		uiMethodsGraph.animated = animate
		uiMemoryGraph.animated = animate
		graphPackets.animated = animate
		graphCPU.animated = animate
	}

	/**
	 * Releases the bindings on the status circles and two pane titles, marks the agent's tab
	 * closed, asks the agent to clear its data, then detaches series from their lists.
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
	 * Builds the agent facts list; the second argument of each entry is only a placeholder,
	 * because every value except application and name is replaced right away by a binding.
	 */
	private fun setupAgentDetailsSection() {
		val appItem        = ListEntry("application", "none")
		val nameItem       = ListEntry("name"       , "none")
		val versionItem    = ListEntry("version"    , "0")
		val platformItem   = ListEntry("platform"   , "unknown")
		val jvmItem        = ListEntry("jvm"        , "unknown")
		val addressItem    = ListEntry("connected from", "-")
		val startupItem    = ListEntry("started at" , "0")
		val uptimeItem     = ListEntry("uptime"     , "0")
		val lastItem       = ListEntry("last update", "0")

		appItem.valueLabel.text     = currentAgent.applicationName
		nameItem.valueLabel.text    = currentAgent.agent.instanceName
		uptimeItem.valueLabel.textProperty().bind(currentAgent.uptime)
		// A start time of 0 is taken as "not known yet" and shown as "-" instead of a date.
		startupItem.valueLabel.textProperty().bind(Bindings.createStringBinding({
			val t = currentAgent.startedAt.get()
			if(t==0L) "-" else toTimeDateString(t)
		}, currentAgent.startedAt))

		versionItem.valueLabel.textProperty().bind(Bindings.createStringBinding({ currentAgent.agentVersion.get() }, currentAgent.agentVersion))
		platformItem.valueLabel.textProperty().bind(Bindings.createStringBinding({ currentAgent.platform.get().desc }, currentAgent.platform))
		jvmItem.valueLabel.textProperty().bind(Bindings.createStringBinding({ currentAgent.jvmVersion.get().toString() }, currentAgent.jvmVersion))
		addressItem.valueLabel.textProperty().bind(Bindings.createStringBinding({ currentAgent.connectedFrom.get().toString() }, currentAgent.connectedFrom))

		// Besides the text, this binding swaps the label's style class: 20000 ms ago gives
		// "below-red", while exactly 15000 ms still gives "above-green" because the test is
		// strictly greater. The swap happens inside the value computation, so the colour follows
		// each recomputation.
		lastItem.valueLabel.textProperty().bind(Bindings.createStringBinding({
			val t = currentAgent.lastStatusUpdateReceivedAgo.get()
			lastItem.valueLabel.styleClass.removeAll("below-red", "above-green")
			lastItem.valueLabel.styleClass.add(
				if(t>ALERT_MIN_TIME) "below-red" else "above-green"
			)
			"- ${toTimeAgo(t)}"
		}, currentAgent.lastStatusUpdateReceivedAgo))

		detailsSection.children.addAll(appItem.cell, nameItem.cell, versionItem.cell, addressItem.cell, platformItem.cell,
			jvmItem.cell, startupItem.cell, uptimeItem.cell, lastItem.cell)
	}

	/**
	 * Packet counters: calls sent, calls dropped, saturation and total bytes sent, each bound to
	 * the matching agent property.
	 */
	private fun setupPacketsSection() {
		val dataSentItem    = ListEntry("sent"      , "0")
		val dataDroppedItem = ListEntry("dropped"   , "0")
		val saturationItem  = ListEntry("saturation", "0")
		val dataSizeItem    = ListEntry("size sent" ,"0 B")

		dataSentItem.valueLabel.textProperty().bind(Bindings.createStringBinding({ NumberFormat.getIntegerInstance().format(currentAgent.callsSent.get()) }, currentAgent.callsSent))
		// The stored value is inverted before display, so a callsSaturation of 0.25 shows as
		// "75.00 %"; "%%" prints a literal percent sign.
		saturationItem.valueLabel.textProperty().bind(Bindings.createStringBinding({ String.format("%.2f %%", (1-currentAgent.callsSaturation.get())*100) }, currentAgent.callsSaturation))
		// `toSize` gives the scaled number and the trailing "B" is added here.
		dataSizeItem.valueLabel.textProperty().bind(Bindings.createStringBinding({ "${currentAgent.dataSent.get().toSize()}B" }, currentAgent.dataSent))
		dataDroppedItem.valueLabel.textProperty().bind(Bindings.createStringBinding({ format.format(currentAgent.callsDropped.get()) }, currentAgent.callsDropped))

		packetsSection.children.addAll(dataSentItem.cell, dataDroppedItem.cell, saturationItem.cell, dataSizeItem.cell)
	}

	/**
	 * The "current" entry is a link: clicking its name opens the logger-level popup to the right
	 * of that label.
	 */
	private fun setupLogsSection() {
		val currentItem = ListEntry("current", "no") {
			levelsPopup.show(it.nameLabel, PopupMenu.HPosition.RIGHT)
		}
		val warnsItem   = ListEntry("warnings", "0")
		val errorsItem  = ListEntry("errors", "0")

		// A null logger level shows "unknown"; otherwise the value is cast to AbstractLoggerLevel
		// and its level name is shown.
		currentItem.valueLabel.textProperty().bind(Bindings.createStringBinding({ if(currentAgent.loggerLevel.get() != null) (currentAgent.loggerLevel.get() as AbstractLoggerLevel).level.name else "unknown" }, currentAgent.loggerLevel))
		warnsItem.valueLabel.textProperty().bind(Bindings.createStringBinding({ NumberFormat.getIntegerInstance().format(currentAgent.loggerLevelWarning.get()) }, currentAgent.loggerLevelWarning))
		errorsItem.valueLabel.textProperty().bind(Bindings.createStringBinding({ NumberFormat.getIntegerInstance().format(currentAgent.loggerLevelError.get()) }, currentAgent.loggerLevelError))

		logsSection.children.addAll(currentItem.cell, warnsItem.cell, errorsItem.cell)
	}

	/**
	 * License state shows an icon, not text: certified ribbon when a database is assigned, alert
	 * triangle otherwise, plus the update time or "-" for 0.
	 */
	private fun setupLicenseSection() {
		val assignedItem = ListEntry("assigned", "no")
		val updatedItem  = ListEntry("updated at", "")

		with(assignedItem) {
			valueLabel.contentDisplay = ContentDisplay.GRAPHIC_ONLY
			valueLabel.graphicProperty().bind(Bindings.createObjectBinding({
				if(currentAgent.hasDatabaseAssigned.get()) {
					makeIcon("/img/streamline-icon-certified-ribbon@32x32.png")
				}
				else {
					makeIcon("/img/streamline-icon-alert-triangle@32x32.png")
				}
			}, currentAgent.hasDatabaseAssigned))
		}
		updatedItem.valueLabel.textProperty().bind(Bindings.createStringBinding({
			val t = currentAgent.databaseUpdateTime.get()
			if(t==0L) "-" else toTimeDateString(t)
		}, currentAgent.databaseUpdateTime))

		licenseSection.children.addAll(assignedItem.cell, updatedItem.cell)
	}

	/**
	 * The "current" profile entry is a link, but clicking does nothing while the label reads
	 * "none", which the binding below shows when there is no profile.
	 */
	private fun setupProfileSection() {
		val currentItem = ListEntry("current", "none") {
			if(it.valueLabel.text != "none") {
				// Looks up the profiles view from the shared controllers registry by its base
				// name; the cast throws if that entry is another type.
				val uiProfiles = controllersRegistry[UiMain.VIEW.Profiles.baseName] as ProfilesView
				val o = currentAgent.currentProfile.get()
				uiProfiles.getActiveProfile(o, AgentDetailsViewSetupProfileSectionCurrentItemClosure1x1(this))
			}
		}
		val updatedItem = ListEntry("updated at", "-")

		// Shows the active profile's label, or "none" when the agent has no current profile.
		currentItem.valueLabel.textProperty().bind(Bindings.createStringBinding({
			val activeConf = currentAgent.currentProfile.get()
			if(activeConf != null) activeConf.label.get() else "none"
		}, currentAgent.currentProfile))

		updatedItem.valueLabel.textProperty().bind(Bindings.createStringBinding({
			val t = currentAgent.configurationUpdated.get()
			if(t==0L) "-" else toTimeDateString(t)
		}, currentAgent.configurationUpdated))

		profileSection.children.addAll(currentItem.cell, updatedItem.cell)
	}

	/**
	 * Each of the three flags shows a check icon when true and a delete icon when false, rebuilt
	 * on every change of its property.
	 */
	private fun setupSettingsSection() {
		val hotMethodsItem   = ListEntry("hot methods enabled", "OFF")
		val cpuItem          = ListEntry("cpu time enabled"   , "OFF")
		val netItem          = ListEntry("net activity"       , "OFF")

		with(hotMethodsItem) {
			valueLabel.contentDisplay = ContentDisplay.GRAPHIC_ONLY
			valueLabel.graphicProperty().bind(Bindings.createObjectBinding({
				if(currentAgent.hotMethodsStatus.get())
					makeIcon("/img/streamline-icon-check-circle-1@32x32.png", 16)
				else
					makeIcon("/img/streamline-icon-delete-2-sb@32x32.png", 16)
			}, currentAgent.hotMethodsStatus))
		}
		with(cpuItem) {
			valueLabel.contentDisplay = ContentDisplay.GRAPHIC_ONLY
			valueLabel.graphicProperty().bind(Bindings.createObjectBinding({
				if(currentAgent.cpuTimeStatus.get())
					makeIcon("/img/streamline-icon-check-circle-1@32x32.png", 16)
				else
					makeIcon("/img/streamline-icon-delete-2-sb@32x32.png", 16)
			}, currentAgent.cpuTimeStatus))
		}
		with(netItem) {
			valueLabel.contentDisplay = ContentDisplay.GRAPHIC_ONLY
			valueLabel.graphicProperty().bind(Bindings.createObjectBinding({
				if(currentAgent.netActivityStatus.get())
					makeIcon("/img/streamline-icon-check-circle-1@32x32.png", 16)
				else
					makeIcon("/img/streamline-icon-delete-2-sb@32x32.png", 16)
			}, currentAgent.netActivityStatus))
		}

		settingsSection.children.addAll(hotMethodsItem.cell, cpuItem.cell, netItem.cell)
	}

	/**
	 * One labelled row: name on the left, value pushed to the right. Passing `onLinkAction` makes
	 * the name clickable and styles it as a link with a pencil icon.
	 */
	class ListEntry(label: String, valueName: String, onLinkAction: ((ListEntry) -> Unit)? = null) {
		val cell: Parent
		val valueLabel: Label
		val nameLabel: Label

		init {
			valueLabel = Label(valueName).apply {
				with(styleClass) {
					add("value-label")
				}
			}
			nameLabel = Label(label).apply {
				if(onLinkAction == null) {
					styleClass.add("info-label")
				}
				else {
					with(styleClass) {
						add("link-css")
					}
					style = "-fx-text-fill: black;"
					graphic = makeIcon("/img/streamline-icon-pencil-write@32x32.png")
					contentDisplay = ContentDisplay.RIGHT
					// The click handler gets the whole entry, so callers can reach both labels,
					// for example to anchor a popup on `nameLabel`.
					setOnMouseClicked {
						onLinkAction.invoke(this@ListEntry)
					}
				}
			}
			// The value sits in its own HBox that grows to fill the row and aligns right, which
			// keeps values lined up at the right edge whatever the name length.
			val vValueNode = HBox().apply {
				alignment = Pos.CENTER_RIGHT
				children.add(valueLabel)
				style = "-fx-font-size: 16px"
				HBox.setHgrow(this, Priority.ALWAYS)
			}
			cell = HBox().apply {
				spacing = 3.0
				// The bottom background inset of 1px leaves a thin gap under each white row,
				// separating rows stacked in a section.
				style = "-fx-background-color: white; -fx-padding: 6; -fx-background-insets: 0 0 1 0"
				minHeight = 40.0
				alignment = Pos.CENTER_LEFT
				children.addAll(nameLabel, vValueNode)
			}
		}
	}

	data class ClassLoaderStatus(val name: String, val status: String)
}
