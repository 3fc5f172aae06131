/*
 * Shows the results of inspecting an agent pattern over a time range in its own window. A header
 * sits above a pane of previews: index, calls grid, exceptions, and one preview for each enabled
 * KV metric. A main area beside them is swapped by setMainView. showWindow is the only place
 * windowView is put into mainBox, and investigate starts the queries that fill the previews
 * through callbacks. Moving between views goes through setMainView, which adds navBar above
 * sub-views and removes it again for root.
 */
package com.gardedor.ws.ui.inspector

import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.css
import com.gardedor.ws.databaseService
import com.gardedor.ws.misc.dateTime
import com.gardedor.ws.misc.toImageView
import com.gardedor.ws.misc.toSI
import com.gardedor.ws.model.findAgentsByPattern
import com.gardedor.ws.ui.UIErrors
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.formatter
import com.gardedor.ws.ui.grid.UICallsGrid
import com.gardedor.ws.ui.index.UIIndex
import com.gardedor.ws.ui.index.durColor
import com.gardedor.ws.ui.index.excColor
import com.gardedor.ws.ui.kv.UIMetricGraph
import com.gardedor.ws.ui.kv.kvChart
import java.text.NumberFormat
import javafx.application.Platform
import javafx.beans.property.SimpleStringProperty
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.scene.shape.Circle
import javafx.stage.Modality
import javafx.stage.Stage

class UIInspectorResult(val agents: String, private val selectedAgents: Set<Long>, internal val trange: TimeRange) :
  ViewController("inspector/InspectorResult") {

  @FXML private lateinit var previewsPane: VBox
  @FXML internal lateinit var rootExceptions: Label
  @FXML internal lateinit var allExceptions: Label
  @FXML private lateinit var pattern: Label
  @FXML private lateinit var fromRange: Label
  @FXML private lateinit var toRange: Label
  @FXML internal lateinit var agentsCnt: Label
  @FXML internal lateinit var rootCnt: Label
  @FXML private lateinit var headerBox: HBox

  internal val mainBox = VBox()
  internal val windowView = VBox()
  /**
   * Text shown by the navigation label; the index preview sets it to "Index" before switching
   * views.
   */
  internal val currentView = SimpleStringProperty("")
  /**
   * A var, so the action run by a click on the navigation label can be replaced after
   * construction.
   */
  internal var navLabelAction: () -> Unit = UIInspectorResultNavLabelActionClosure
  // Navigation bar shown above sub-views; the home button returns to the main view.
  private val navBar = HBox().apply {
    style = "-fx-background-color: -gardedor-logon; -fx-padding: 12"
    minHeight = 32.0
    spacing = 6.0
    alignment = Pos.CENTER_LEFT
    val label = Label().apply {
      style = "-fx-text-fill: white; -fx-font-size: 18px; -fx-font-weight: 400;"
      cursor = Cursor.HAND
      HBox.setHgrow(this, Priority.ALWAYS)
      textProperty().bind(currentView)
      setOnMouseClicked { navLabelAction.invoke() }
    }
    val homeIcon = Image("/img/house@32_x2_white.png").toImageView(24)
    val rb = HBox().apply {
      alignment = Pos.CENTER
      children.add(homeIcon)
      cursor = Cursor.HAND
      setOnMouseClicked {
        // Deferred to the FX thread; setMainView(root) removes navBar and refreshes the calls grid
        // preview through onHomeView.
        Platform.runLater {
          mainBox.children.remove(this)
          setMainView(root)
        }
      }
    }
    val rightIcon = Image("/img/arrow-right-1@24x2_white.png").toImageView(24)
    children.addAll(rb, rightIcon, label)
  }

  internal val indexView = Preview("Index",
    "An indicator, which shows exceptions and off-cpu shares in root calls.") {
    currentView.set("Index")
    setMainView(index.root)
  }

  private val callsGridView = Preview("Calls Grid",
    "A grid representing an aggregated view of Root calls. The cell width represents a time range, while the cell height represents a duration range.",
    UIInspectorResultCallsGridViewClosure(this))

  internal val exceptionsView = Preview("Exceptions", "A list of top exceptions thrown in the application.",
    UIInspectorResultExceptionsViewClosure(this))

  /**
   * Built on first access, which investigate defers to runLater and onDestroy forces.
   */
  internal val errors: UIErrors by lazy(UIInspectorResultErrorsClosure2(this))

  /**
   * navBar is removed first and re-added at index 0 only for non-root nodes, so it appears at most
   * once and always on top. Example: index.root gives mainBox [navBar, windowView]; root then
   * gives [windowView] and reruns callsGrid.preview.
   */
  internal val setMainView: (Node) -> Unit = { node ->
    mainBox.children.remove(navBar)
    if (node != root && !mainBox.children.contains(navBar))
      mainBox.children.add(0, navBar)
    if (node == root)
      onHomeView()
    windowView.children.clear()
    windowView.children.add(node)
    VBox.setVgrow(node, Priority.ALWAYS)
  }

  override val root: Parent by fxml()

  /**
   * Receives setMainView so the grid can put its own nodes into the main area.
   */
  internal val callsGrid: UICallsGrid by lazy {
    UICallsGrid(trange, selectedAgents, setMainView)
  }

  internal val index: UIIndex by lazy {
    UIIndex(trange)
  }

  /**
   * Fills the header from the constructor arguments, then adds the three fixed previews ahead of
   * any KV previews added later by queryKV.
   */
  override fun initialize() {
    pattern.text = agents
    fromRange.text = formatter.format(trange.from.dateTime())
    toRange.text = formatter.format(trange.to.dateTime())
    headerBox.style = "-fx-background-color: #4997FF"
    previewsPane.children.apply {
      addAll(indexView.root, callsGridView.root, exceptionsView.root)
    }
    indexLegend()
  }

  private fun indexLegend() {
    val box = VBox().apply {
      style = "-fx-background-color: #f2f2f2; -fx-padding: 6; -fx-font-family: 'Roboto'"
      spacing = 6.0
    }
    val excLabel = Label("Exceptions").apply {
      style = "-fx-text-fill: #A2A2A2"
      graphic = Circle().apply {
        radius = 4.0
        fill = excColor
      }
    }
    val cpuLabel = Label("Mean off-CPU").apply {
      style = "-fx-text-fill: #A2A2A2"
      graphic = Circle().apply {
        radius = 4.0
        fill = durColor
      }
    }
    box.children.addAll(excLabel, cpuLabel)
    // The legend explains the two colours used by the index, excColor and durColor.
    indexView.setSubView(box)
  }

  fun showWindow() {
    val stage = Stage()
    stage.initModality(Modality.NONE)
    stage.minHeight = 600.0
    stage.minWidth = 1300.0

    // windowView grows to take the height left below navBar.
    VBox.setVgrow(windowView, Priority.ALWAYS)
    mainBox.children.addAll(windowView)

    val scene = Scene(mainBox)
    scene.stylesheets.add(css("/css/material.css"))

    stage.scene = scene

    // The inspector's own root is the first content of the main area.
    VBox.setVgrow(root, Priority.ALWAYS)
    windowView.children.add(root)

    stage.title = "$agents [${formatter.format(trange.from.dateTime())} - ${formatter.format(
      trange.to.dateTime())}]"
    stage.centerOnScreen()
    stage.setOnCloseRequest(UIInspectorResultShowWindowInlinedApplyLambda1(stage, this))
    stage.show()
  }

  private fun queryHeatMap() {
    // a is shown as the agent count and rc as the root call count. When a is 0 the preview shows
    // no data, and the counts still update, for example agentsCnt "0".
    callsGrid.query { a, rc ->
      if (a > 0) {
        callsGridView.setView(callsGrid.previewBox)
        callsGrid.preview()
      } else
        callsGridView.setNoDataView()
      agentsCnt.text = NumberFormat.getIntegerInstance().format(a)
      rootCnt.text = rc.toSI()
    }
  }

  private fun onHomeView() {
    callsGrid.preview()
  }

  private fun queryIndex() {
    databaseService.pullIndex(trange, selectedAgents, 20, UIInspectorResultQueryIndexClosure(this))
  }

  private fun queryKV() {
    // Only enabled metrics get a preview; if none are enabled, no KV previews or queries are made.
    val metrics = inspectorKVMetrics.filter { it.enabled.value == true }
    if (metrics.isEmpty()) return
    // One colorMap is shared by every metric's graph and callbacks in this call.
    val colorMap = mutableMapOf<Any, Any>()
    val agentLegend = UIInspectorResultQueryKVClosure
    for (metric in metrics) {
      val chart = kvChart(metric.name)
      // Each metric gets its own data map, filled by its pullKV callback and passed to its expand
      // action.
      val data = mutableMapOf<Any?, Any?>()
      val uimg = UIMetricGraph(colorMap, trange, metric.name, agents)
      val preview = Preview("KV", onViewExpand = UIInspectorResultQueryKVInlinedForEachLambda1(metric, uimg, data, this, colorMap))
      previewsPane.children.add(preview.root)

      val box = VBox().apply {
        style = "-fx-background-color: #f2f2f2; -fx-padding: 6;"
        spacing = 6.0
      }
      preview.setSubView(box)
      databaseService.pullKV(trange, selectedAgents, metric.name,
        UIInspectorResultQueryKVInlinedForEachLambda2(data, box, preview, chart, metric, this, colorMap))
    }
  }

  fun investigate(isAgentsPatternRegex: Boolean = false) {
    // The pattern is resolved again here, and the result is used only for the errors view; the
    // other queries use selectedAgents.
    val agentsList = findAgentsByPattern(agents, isAgentsPatternRegex).map { it.id }.toSet()
    queryHeatMap()
    queryIndex()
    queryKV()
    // Error retrieval is deferred to the FX thread, after the grid, index and KV queries have been
    // started.
    Platform.runLater { errors.retrieveData(agentsList) }
  }


  /**
   * Forces the lazy errors view to be created if it was never accessed.
   */
  fun onDestroy() {
    callsGrid.onDestroy()
    errors.onDestroy()
  }

}
