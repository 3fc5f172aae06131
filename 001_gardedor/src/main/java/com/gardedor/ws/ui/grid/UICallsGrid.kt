/*
 * Shows call statistics as a 20 by 20 heat grid, each cell covering a time range and a duration
 * range, summed over the agents the user keeps visible. reloadGrid asks databaseService for
 * per-agent sections through query. reset stores that map and builds the cell list from the first
 * agent's sections, and renderAgentsList builds the agent checkboxes and per-agent totals. Every
 * redraw goes through renderData, which recomputes the cells from originalMap via
 * rebuildCurrentSections and draws them into heatPane, so the checkboxes, the grid-type radio
 * buttons, switchSection and the resize listeners only change state and call it. showMain and
 * preview move heatPane between heatBox and previewBox and swap the resize listeners.
 */
package com.gardedor.ws.ui.grid

import com.gardedor.api.fdbc.DurationRange
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.databaseService
import com.gardedor.ws.fdbc.database.GridSection
import com.gardedor.ws.misc.dateTime
import com.gardedor.ws.misc.rgba
import com.gardedor.ws.misc.sumByLong
import com.gardedor.ws.extensions.toElapsedTime
import com.gardedor.ws.misc.toSI
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.model.findAgent
import com.gardedor.ws.ui.UIErrors
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.UIBusy
import com.gardedor.ws.ui.common.formatter
import com.gardedor.ws.ui.preferences.AppConfiguration
import com.jfoenix.controls.JFXToggleButton
import java.text.NumberFormat
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.fxml.FXML
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.geometry.VPos
import javafx.scene.Group
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.OverrunStyle
import javafx.scene.control.RadioButton
import javafx.scene.control.Spinner
import javafx.scene.control.SpinnerValueFactory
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
 * timeRange and selectedAgents go unchanged to every query and every detail view, and setView
 * receives the root node of the view opened from a cell click.
 */
class UICallsGrid(
   private val timeRange: TimeRange,
   private val selectedAgents: Set<Long>,
   private val setView: (Node) -> Unit): ViewController("grid/CallsGrid") {

   @FXML
   private lateinit var rootPane: StackPane

   /**
    * Target of the busy overlay while a reload runs.
    */
   @FXML
   internal lateinit var heatBoxStackPane: StackPane

   @FXML
   internal lateinit var heatBox: VBox

   /**
    * Column 0 holds the twenty row toggles built in initialize, and the whole box is disabled
    * during a reload.
    */
   @FXML
   internal lateinit var switchBox: GridPane

   @FXML
   private lateinit var agentsPane: VBox

   @FXML
   private lateinit var sectionDetails: VBox

   @FXML
   private lateinit var heatPane: Pane

   @FXML
   private lateinit var tstampFrom: Label

   @FXML
   private lateinit var tstampTo: Label

   @FXML
   private lateinit var durFrom: Label

   @FXML
   private lateinit var durTo: Label

   @FXML
   private lateinit var callsCount: Label

   @FXML
   private lateinit var callsShare: Label

   /**
    * Its value is the durationWidth that reloadGrid passes to query.
    */
   @FXML
   internal lateinit var sectionSize: Spinner<Int>

   @FXML
   private lateinit var callsGridRadio: RadioButton

   @FXML
   internal lateinit var excGridRadio: RadioButton

   @FXML
   internal lateinit var offGridRadio: RadioButton

   /**
    * Gap in pixels subtracted from each cell's size and added before each cell's position in
    * renderData.
    */
   private val sectionsPadding = 2.0

   private val busy = UIBusy()

   /**
    * Cells in the order of the query's section lists: index % 20 is the column and index / 20 is
    * the row, counted from the bottom. The counters are rebuilt on every render, while enabled
    * lasts until reset.
    */
   private val currentSections: MutableList<Cell> = mutableListOf()

   /**
    * Per-agent section lists from the last query, keyed by agent id; null before the first result
    * and after onDestroy.
    */
   private var originalMap: Map<Long, List<GridSection>>? = null

   /**
    * Total calls per agent over all its sections, shown in the agent entries and summed into
    * currentSum.
    */
   private val sumMap = mutableMapOf<Long, Long>()

   /**
    * Agent ids whose checkbox is ticked; only these contribute to the cells.
    */
   private val displayedAgents = mutableSetOf<Long>()

   private val toggles = mutableListOf<JFXToggleButton>()

   private val currentGridType = SimpleObjectProperty(GridType.CALLS)

   /**
    * Calls of the visible agents, used as the denominator of the hover share.
    */
   private var currentSum = 0L

   override val root by fxml<Parent>()

   /**
    * Holds heatPane in preview mode, where cells are drawn as colour only, without labels.
    */
   val previewBox = VBox().also{it.style = "-fx-background-color: transparent"; it.alignment = Pos.CENTER}

   /**
    * nCalls, nErrors, nDur and onCpu are sums over the visible agents. step counts the agents
    * whose section had calls, and offCpuAvg is the mean of their off-CPU averages.
    */
   data class Cell(
      val timeRange: TimeRange,
      val durRange: DurationRange,
      var enabled: Boolean = true,
      var nCalls: Long = 0,
      var nErrors: Long = 0,
      var nDur: Long = 0,
      var onCpu: Long = 0,
      var offCpuAvg: Double = 0.0,
      var step: Long = 0)

   enum class GridType {
      CALLS,
      EXCEPTIONS,
      OFF_CPU
   }

   override fun initialize() {
      // The factory allows 1 up to MAX_DURATION_SECS * 1000; it starts at 1 and the next line sets
      // the default to 2000.
      sectionSize.valueFactory = SpinnerValueFactory.IntegerSpinnerValueFactory(1, AppConfiguration.MAX_DURATION_SECS * 1000, 1)
      sectionSize.valueFactory.value = 2000
      // Each edit updates the spinner value at once. Text that is empty or not all digits is
      // replaced by the previous text, so the field only keeps digits.
      sectionSize.editor.textProperty().addListener(object: ChangeListener<String> {
         override fun changed(observable: ObservableValue<out String>?, oldValue: String?, newValue: String?) {
            if (newValue == null || newValue.trim().isEmpty() || !Regex("\\d+").matches(newValue)) {
               sectionSize.editor.text = oldValue
            } else {
               sectionSize.valueFactory.value = newValue.toInt()
            }
         }
      })

      sectionDetails.isVisible = false
      // The busy overlay stays on rootPane until the first renderData removes it.
      rootPane.children.add(busy.root)
      (0..19).forEach { row ->
         val j = 19 - row
         val tb = JFXToggleButton()
         tb.isSelected = true
         tb.size = 6.0
         tb.selectedProperty().addListener(UICallsGridInitializeInlinedForEachLambda1(row, this))
         toggles.add(tb)
         val pane = VBox()
         pane.maxHeight = Double.MAX_VALUE
         pane.alignment = Pos.CENTER
         pane.children.add(tb)
         switchBox.children.add(pane)
         GridPane.setValignment(pane, VPos.CENTER)
         GridPane.setVgrow(pane, Priority.ALWAYS)
         GridPane.setColumnIndex(pane, 0)
         // The toggle for row goes into grid row 19 - row, so row 0 sits at the bottom, matching
         // renderData, which draws cell row 0 at the bottom of heatPane.
         GridPane.setRowIndex(pane, j)
      }
      // Any change of the selected radio button maps it to a GridType, with CALLS as the fallback,
      // and redraws.
      callsGridRadio.toggleGroup.selectedToggleProperty().addListener {_, _, _ ->
         val gt = if (excGridRadio.isSelected) GridType.EXCEPTIONS
         else if (offGridRadio.isSelected) GridType.OFF_CPU
         else GridType.CALLS
         currentGridType.set(gt)
         renderData(heatBox)
      }
   }

   /**
    * Enables or disables the twenty cells of one grid row; rowIndex 3 covers indices 60 to 79. The
    * flag survives renders and is only reset by reset.
    */
   internal fun switchSection(rowIndex: Int, enabled: Boolean) {
      val min = 20 * rowIndex
      val max = min + 20
      val destination = currentSections.filterIndexed { i, _ -> i in min until max }
      destination.forEach { it.enabled = enabled }
      renderData(heatBox)
   }

   private fun rebuildCurrentSections() {
      // Only the counters are zeroed, and enabled keeps the value set by switchSection.
      currentSections.forEach {
         it.nCalls = 0
         it.nErrors = 0
         it.onCpu = 0
         it.nDur = 0
         it.offCpuAvg = 0.0
         it.step = 0
      }
      val destination = sumMap.filter { it.key in displayedAgents }
      // currentSum counts only visible agents, so the hover share is relative to what the grid
      // shows.
      currentSum = destination.values.sum()
      // Sections are matched to cells by position, so each agent's list must have the same order
      // and length as the first agent's list used in reset.
      originalMap?.filter { it.key in displayedAgents }?.forEach { (_, gs) ->
         gs.withIndex().forEach { (idx, s) ->
            if (s.nCalls > 0) {
               // Sections without calls are skipped and do not raise step, so they do not dilute
               // the off-CPU mean.
               val hm = currentSections[idx]
               hm.nCalls += s.nCalls
               hm.nErrors += s.nErrors
               hm.nDur += s.nDur
               hm.onCpu += s.onCpu
               // For averages of 10 then 20, step 1 gives 10 and step 2 gives (1 * 10 + 20) / 2 =
               // 15.
               hm.step++
               // running mean of the per-agent off-CPU averages
               hm.offCpuAvg = ((hm.step - 1) * hm.offCpuAvg + s.offAvg) / hm.step
            }
         }
      }
   }

   /**
    * Puts heatPane back into heatBox, detaches the preview resize listeners and makes heatBox size
    * changes redraw the grid.
    */
   fun showMain() {
      previewBox.children.clear()
      heatBox.children.clear()
      heatBox.children.add(heatPane)
      previewBox.heightProperty().removeListener(resizePreviewListener)
      previewBox.widthProperty().removeListener(resizePreviewListener)
      heatBox.widthProperty().addListener(resizeMainListener)
      heatBox.heightProperty().addListener(resizeMainListener)
      renderData(heatBox)
   }

   @FXML
   fun reloadGrid() {
      // Covers the grid with the busy overlay and blocks the row toggles while the query runs;
      // every row toggle is selected again first.
      busy.startBusy(heatBoxStackPane, heatBox)
      switchBox.isDisable = true
      toggles.forEach {it.isSelected = true}
      val width = sectionSize.value
      // Both callback arguments are ignored; the callback lifts the overlay, re-enables the
      // toggles and redraws.
      query(width) { _, _ ->
         busy.endBusy(heatBoxStackPane, heatBox)
         switchBox.isDisable = false
         renderData(heatBox)
      }
   }

   /**
    * Passes 20 and durationWidth along with the constructor's time range and agents, and hands
    * onResult to UICallsGridQueryClosure.
    */
   fun query(durationWidth: Int = 2000, onResult: (Int, Long) -> Unit): Unit {
      databaseService.pullCallsGrid(
         timeRange,
         selectedAgents,
         20,
         durationWidth,
         UICallsGridQueryClosure(this, onResult)
      )
   }

   /**
    * Rebuilds the cells from the first agent's section list, all enabled, and lists the agents
    * again. An empty map makes first() throw NoSuchElementException.
    */
   internal fun reset(map: Map<Long, List<GridSection>>) {
      this.originalMap = map
      currentSections.clear()
      map.values.first().forEach { s ->
         currentSections.add(Cell(s.timeRange, s.durRange, true))
      }
      renderAgentsList(map)
   }

   /**
    * Only agents that findAgent resolves get a total, a checkbox and a place in displayedAgents,
    * so other agents' sections never reach the grid.
    */
   private fun renderAgentsList(map: Map<Long, List<GridSection>>) {
      val agents = mutableListOf<WSAgent>()
      agentsPane.children.clear()
      displayedAgents.clear()
      map.forEach {
         findAgent(it.key)?.let {a ->
            agents.add(a)
            sumMap[a.id] = it.value.sumByLong { m -> m.nCalls }
         }
      }
      agents.sortedWith(UICallsGridRenderAgentsListInlinedSortedByClosure()).forEach { agent ->
         displayedAgents.add(agent.id)
         val ae = getAgentEntry(agent.name, agent.id)
         agentsPane.children.add(ae)
      }
   }

   /**
    * Opacity depends on the grid type: EXCEPTIONS uses nErrors / nCalls, CALLS uses nCalls /
    * maxCalls and OFF_CPU cubes the off-CPU share (nDur - onCpu) / nDur. With nDur 1000 and onCpu
    * 200 the share is 0.8, the opacity 0.512 and the label 80.00.
    */
   private fun renderSection(s: Cell, maxCalls: Long, maxOffCpu: Double, w: Double, h: Double, isPreview: Boolean = false): Node {
      val exShare = s.nErrors.toDouble() / s.nCalls
      val op = when (currentGridType.get()) {
         GridType.EXCEPTIONS -> exShare
         GridType.CALLS -> s.nCalls.toDouble() / maxCalls
         else -> if (s.nDur > 0) ((s.nDur - s.onCpu).toDouble() / s.nDur).pow(3.0) else 0.0
      }
      // The floor of 0.04 keeps near-empty cells visible. With 50 calls against a maximum of 200
      // the opacity is 0.25, which is below 0.5, so the text is grey.
      val op2 = op.coerceAtLeast(0.04)
      val color = if (!s.enabled) Color.web("#f2f2f2") else {
         when(currentGridType.get()) {
            GridType.EXCEPTIONS -> Color(1.0, 0.0, 0.0, op2)
            GridType.CALLS -> Color(0.0, 0.0, 1.0, op2)
            else -> Color(0x38 / 255.0, 0xB2 / 255.0, 0xAC / 255.0, op2)
         }
      }
      val r = Rectangle().also {
         it.width = w
         it.height = h
         // The pane's background carries the colour. The rectangle only sizes the pane, except in
         // preview, where it is filled too.
         it.fill = if (isPreview) color else Color.TRANSPARENT
      }
      val s1 = when (currentGridType.get()) {
         GridType.EXCEPTIONS -> "%.2f".format(exShare * 100)
         GridType.CALLS -> s.nCalls.toSI()
         else -> "%.2f".format(100 * if (s.nDur > 0) (s.nDur - s.onCpu).toDouble() / s.nDur else 0.0)
      }
      val textColor = if (op2 < 0.5 || !s.enabled) "#9A9A9A" else "white"
      val label = Label(s1).also {
         it.style = "-fx-font-size: 12px; -fx-text-fill: ${textColor}"
      }
      val pane = StackPane().also {
         it.alignment = Pos.CENTER
         it.children.add(r)
         // Preview cells carry no text.
         if (!isPreview) {
            it.children.add(label)
            label.toFront()
         }
         it.prefWidth = r.width
         it.prefHeight = r.height
         it.styleClass.add("sectionCss")
         it.style = "-fx-background-color: ${color.rgba()}"
      }
      // Disabled cells get no hover or click handlers, so they show no details and open nothing.
      if (s.enabled) {
         pane.setOnMouseEntered { onSectionHover(s) }
         pane.setOnMouseExited { onSectionHover(null) }
         pane.setOnMouseClicked { generateCellDetails(s) }
      }
      return pane
   }

   /**
    * OFF_CPU and CALLS both open UICallsGridCellDetails for the cell and the agents, while
    * EXCEPTIONS opens UIErrors for the cell's time and duration range.
    */
   private fun generateCellDetails(s: Cell) {
      if (GridType.OFF_CPU == currentGridType.get()) {
         val c = UICallsGridCellDetails(s, selectedAgents)
         setView(c.root)
         c.retrieveData()
      } else if (GridType.EXCEPTIONS == currentGridType.get()) {
         val c = UIErrors(s.timeRange, s.durRange, setView)
         c.retrieveData(selectedAgents)
         setView(c.root)
      } else {
         val c = UICallsGridCellDetails(s, selectedAgents)
         setView(c.root)
         c.retrieveData()
      }
   }

   private fun onSectionHover(s: Cell?) {
      // Hovering fills the side panel, and leaving the cell passes null, which hides it.
      sectionDetails.isVisible = s != null
      if (s != null) {
         tstampFrom.text = formatter.format(s.timeRange.from.dateTime())
         tstampTo.text = formatter.format(s.timeRange.to.dateTime())
         callsCount.text = NumberFormat.getIntegerInstance().format(s.nCalls)
         // With 250 calls and a currentSum of 1000 the share reads 25.00 %; with no visible calls
         // it reads 0.
         val share = if (currentSum > 0) s.nCalls * 100.0 / currentSum else 0.0
         callsShare.text = "%.2f %%".format(share)
         durFrom.text = s.durRange.from.toElapsedTime()
         durTo.text = s.durRange.to.toElapsedTime()
      }
   }

   /**
    * Redraws into heatBox on any size change; showMain attaches it.
    */
   private val resizeMainListener : ChangeListener<Number> = object:
      ChangeListener<Number> {
      override fun changed(observable: ObservableValue<out Number>, oldValue: Number?, newValue: Number?) {
         renderData(heatBox)
      }
   }

   /**
    * Redraws at previewBox's size; preview attaches it and showMain detaches it.
    */
   private val resizePreviewListener = object :
      ChangeListener<Number> {
      override fun changed(observable: ObservableValue<out Number>, oldValue: Number?, newValue: Number?) {
         renderData(previewBox)
      }
   }

   /**
    * Always draws into heatPane, and box only supplies the size and whether cells are drawn as
    * preview. The cell counters are rebuilt from originalMap on every call.
    */
   private fun renderData(box: VBox) {
      heatPane.children.clear()
      // The first render also removes the busy overlay that initialize put on rootPane.
      if (rootPane.children.contains(busy.root)) {
         rootPane.children.remove(busy.root)
      }
      rebuildCurrentSections()
      heatPane.prefWidth = box.width
      heatPane.prefHeight = box.height
      val hd = heatPane.prefHeight
      // With heatPane 820 wide, each cell is 820 / 20 - 2 = 39 wide, and column 3 starts at 3 * 41
      // + 2 = 125.
      val w = heatPane.prefWidth / 20 - sectionsPadding
      val h = hd / 20 - sectionsPadding
      val enabledCells = currentSections.filter { it.enabled }
      // The maximum is taken over enabled cells only, so disabling a row rescales the CALLS
      // opacity of the remaining cells.
      val maxCnt = enabledCells.maxByOrNull { it.nCalls }?.nCalls ?: 0L
      val maxOffCpu = enabledCells.maxByOrNull { UICallsGridRenderDataClosure.invoke(it) }?.let { UICallsGridRenderDataClosure.invoke(it) } ?: 0.0
      val maxOff = enabledCells.maxByOrNull { it.offCpuAvg }?.offCpuAvg ?: 0.0
      val gr = Group()
      currentSections.withIndex().forEach { (index, s) ->
         val ix = index % 20
         val iy = (index - ix) / 20
         // A cell is skipped when it has nothing to show: zero errors in EXCEPTIONS mode, zero
         // calls otherwise.
         val cnt = if (currentGridType.get() == GridType.EXCEPTIONS) s.nErrors else s.nCalls
         if (cnt > 0L) {
            val r = renderSection(s, maxCnt, maxOffCpu, w, h, box == previewBox)
            r.layoutX = ix * (w + sectionsPadding) + sectionsPadding
            // Rows are counted from the bottom: row iy is placed iy + 1 cell heights above the
            // bottom edge of heatPane.
            r.layoutY = hd - (iy + 1) * (h + sectionsPadding) + sectionsPadding
            gr.children.add(r)
         }
      }
      heatPane.children.add(gr)
   }

   private fun getAgentEntry(name: String, id: Long): Node {
      // Relies on renderAgentsList having stored this id's total first.
      val s = sumMap[id]!!
      val visibility = CheckBox().also {
         it.isSelected = true
         it.style = "-fx-background-color: transparent"
      }
      // Ticking or clearing the box adds or removes the agent in displayedAgents and redraws,
      // which also recomputes currentSum.
      visibility.selectedProperty().addListener(object : ChangeListener<Boolean> {
         override fun changed(observable: ObservableValue<out Boolean>?, oldValue: Boolean?, newValue: Boolean?) {
            if (newValue == true) {
               displayedAgents.add(id)
            } else {
               displayedAgents.remove(id)
            }
            renderData(heatBox)
         }
      })
      // The name sits on the left, cut in the middle when too long, and the agent's total calls
      // are right-aligned.
      val bar = HBox().also {
         it.alignment = Pos.CENTER_LEFT
         it.padding = Insets(3.0)
         it.children.add(Label(name).also {l ->
            l.textOverrun = OverrunStyle.CENTER_ELLIPSIS
         })
         it.maxWidth = Double.POSITIVE_INFINITY
      }
      val vbar = HBox().also {
         it.alignment = Pos.CENTER_RIGHT
         it.padding = Insets(3.0)
         it.children.add(Label().also {l ->
            l.text = NumberFormat.getIntegerInstance().format(s)
         })
      }
      val hb = HBox().also {
         it.spacing = 6.0
         it.alignment = Pos.CENTER_LEFT
         it.style = "-fx-background-color: rgba(240,240,240,0.4); -fx-padding: 0 0 0 6px;"
      }
      val mb = HBox().also {
         it.children.addAll(bar, vbar)
      }
      HBox.setHgrow(bar, Priority.ALWAYS)
      HBox.setHgrow(mb, Priority.ALWAYS)
      hb.children.addAll(visibility, mb)
      return hb
   }

   /**
    * Drops the query data, the cells and the agent state.
    */
   fun onDestroy() {
      currentSections.clear()
      originalMap = null
      displayedAgents.clear()
      sumMap.clear()
   }

   /**
    * Moves heatPane into previewBox and redraws it at previewBox's size as colour-only cells;
    * showMain moves it back.
    */
   fun preview() {
      heatBox.children.remove(heatPane)
      previewBox.children.clear()
      previewBox.children.add(heatPane)
      VBox.setVgrow(heatPane, Priority.ALWAYS)
      previewBox.widthProperty().addListener(resizePreviewListener)
      previewBox.heightProperty().addListener(resizePreviewListener)
      renderData(previewBox)
   }
}
