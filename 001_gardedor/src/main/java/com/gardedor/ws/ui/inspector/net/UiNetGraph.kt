/*
 * Shows a dialog with a stacked area chart of inbound and outbound network throughput between one
 * graph node and one peer over a time range. initialize sizes the dialog, fills and colours the
 * labels, binds the chart to its pane and then requests the usage data. The request goes by agent
 * id when the node has one, otherwise by application and node label. handleResponse turns the
 * samples into two series and passes them to the chart on the FX thread. show opens the dialog
 * from the FX thread.
 */
package com.gardedor.ws.ui.inspector.net

import com.gardedor.api.AgentId
import com.gardedor.ws.Session
import com.gardedor.ws.extensions.toElapsedTime
import com.gardedor.ws.extensions.toLocalDateTime
import com.gardedor.ws.extensions.toRGBA
import com.gardedor.ws.extensions.toTimeString
import com.gardedor.ws.model.Application
import com.gardedor.ws.server.Throughput
import com.gardedor.ws.service
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.StackedAreaGraph
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import javafx.application.Platform
import javafx.beans.property.SimpleStringProperty
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color

class UiNetGraph (
   private val rootStackPane: StackPane,
   private val timeRange: TimeRange,
   private val app: Application,
   private val peer: Peer,
   private val node: GraphNode) : View("inspector/NetGraph") {

   @FXML
   private lateinit var dialog: JFXDialog
   @FXML
   private lateinit var layout: JFXDialogLayout
   @FXML
   private lateinit var closeButton: Button
   @FXML
   private lateinit var uiPeer: Label
   @FXML
   private lateinit var uiNode: Label
   @FXML
   private lateinit var uiWidth: Label
   @FXML
   internal lateinit var uiInbound: Label
   @FXML
   internal lateinit var uiOutbound: Label
   @FXML
   internal lateinit var uiCurrentTime: Label
   @FXML
   internal lateinit var uiCurrentTotal: Label
   @FXML
   private lateinit var uiGraph: Pane
   @FXML
   private lateinit var uiXAxis: StackPane


   /**
    * Null until the first response arrives, then holds the raw samples behind the chart.
    */
   var dataList: List<Throughput>? = null

   /**
    * Bound to uiWidth when the chart is first built, so the label shows the sampling interval once
    * it is known.
    */
   private var timeWidth = SimpleStringProperty("")

   /**
    * Lazy, so the label binding and chart creation happen on first use in initialize, after the
    * FXML fields are injected.
    */
   private val graph: StackedAreaGraph by lazy {
      uiWidth.textProperty().bind(timeWidth);

      StackedAreaGraph(
         timeRange.from,
         timeRange.to,
         UiNetGraphGraphClosure2x1(this),
         UiNetGraphGraphClosure2x2(this))
   }

   override val root: Parent by fxml()

   override fun initialize() {
      layout.prefWidthProperty().bind(rootStackPane.widthProperty().multiply(0.7))
      layout.prefHeightProperty().bind(rootStackPane.heightProperty().multiply(0.8))
      uiNode.text = node.label
      // Uses the alias of the first pair whose name equals the peer address, otherwise the raw
      // address.
      val alias = Session.nodesAliases.firstOrNull { (name, _) -> name == peer.address }?.second
      uiPeer.text = alias ?: peer.address

      uiInbound.style += "-fx-text-fill: ${inboundColor.toRGBA()};"
      uiOutbound.style += "-fx-text-fill: ${outboundColor.toRGBA()};"

      closeButton.setOnAction { dialog.close() }

      graph.widthProperty().bind(uiGraph.widthProperty())
      graph.heightProperty().bind(uiGraph.heightProperty())
      uiGraph.heightProperty().addListener { _, _, _ -> graph.onResize() }
      // Only width changes rebuild the x axis, because tick positions scale with width and not
      // with height.
      uiGraph.widthProperty().addListener { _, _, newValue -> graph.onResize(); updateAxes(newValue, uiXAxis, uiCurrentTime) }
      uiGraph.children.add(graph)

      val agentId: AgentId? = node.agentId
      if (agentId != null) {
         service.getAgentNetUsage(agentId, timeRange, peer.address) { _, list ->
            handleResponse(list)
         }

      } else {
         service.getPeerNetUsage(app, timeRange, node.label, peer.address) { _, list ->
            handleResponse(list)
         }
      }
   }

   fun show() {
      Platform.runLater {
         dialog.show(rootStackPane)
         onShown()
      }
   }

   private fun handleResponse(list: List<Throughput>) {
      // The stacked areas add both directions, so the scale uses the largest sum of the two; an
      // empty list gives 0.
      val maxData = list.maxOfOrNull { it.inbound + it.outbound } ?: 0L
      val inboundData = StackedAreaGraph.Serie(Color.web("#0091FF"));
      val outboundData = StackedAreaGraph.Serie(Color.web("#F7B500"));

      dataList = list
      for (it in list) {
         inboundData.data.add(it.inbound)
         outboundData.data.add(it.outbound)
      }

      // Label and chart updates are wrapped in runLater so they run on the FX application thread.
      Platform.runLater {
         // The interval needs two samples: timestamps 1000 and 61000 give a width of 60000, which
         // is formatted as elapsed time.
         if (list.size > 1) {
            val width = list[1].timestamp - list.first().timestamp
            timeWidth.set(width.toElapsedTime())
         }
         graph.setData(maxData, listOf(inboundData, outboundData))
      }
   }

   internal fun translateYLabel(yLabel: Label, y: Double, text: String) {
      yLabel.isVisible = true
      yLabel.text = text
      // Places the label above the point at y, lifted by the total label's height plus a 6 pixel
      // gap.
      yLabel.translateY = y - uiCurrentTotal.height - 6
   }

   private fun updateAxes(newValue: Number, xAxis: StackPane, currentTime: Label) {
      xAxis.children.retainAll(UiNetGraphUpdateAxesClosure(currentTime))
      // The range is cut into eight equal parts and only the seven inner boundaries get ticks. An
      // 8 hour range gives hourly labels, and an 800 pixel pane puts them at x = 100, 200 … 700.
      val timeWidth = (timeRange.to - timeRange.from) / 8

      (1 until 8).forEach { i ->
         val xTick = Label((timeRange.from + i * timeWidth).toLocalDateTime().toTimeString()).apply {
            alignment = Pos.BASELINE_CENTER
            style = "-fx-text-fill: grey; -fx-padding: 2;"
            // Once the label's width is known, it is shifted left by half of it to centre the text
            // on its tick.
            widthProperty().addListener { _, _, newV -> Platform.runLater { translateX -= newV.toDouble() / 2 } }
         }
         xAxis.children.add(xTick)
         xTick.translateX = i * newValue.toDouble() / 8
      }

      // Raised so the new ticks do not cover the current time label.
      currentTime.toFront()
   }
}
