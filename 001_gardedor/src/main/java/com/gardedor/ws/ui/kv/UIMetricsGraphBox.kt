/*
 * Wraps one UIMetricGraph with a header that shows the agent pattern and time range, plus a detach
 * action. initialize fills the labels, and onShown adds the graph's view and starts loading its
 * data from the database. onDestroy and closing a detached window both clear the graph's data.
 */
package com.gardedor.ws.ui.kv

import com.gardedor.api.AgentId
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.misc.dateTime
import com.gardedor.ws.misc.detachWindow
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.formatter

import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

class UIMetricsGraphBox(
  private val aPattern: String,
  private val fullKey: String,
  private val timeRange: TimeRange,
  colorMap: MutableMap<AgentId, Color>,
  private val onDetach: () -> Unit
) : ViewController("kv/MetricGraphBox") {

  @FXML
  private lateinit var stackPane: StackPane
  @FXML
  private lateinit var graphs: VBox
  @FXML
  private lateinit var backHomeBox: HBox
  @FXML
  private lateinit var detachBox: HBox
  @FXML
  private lateinit var pattern: Label
  @FXML
  private lateinit var fromRange: Label
  @FXML
  private lateinit var toRange: Label

  /**
   * colorMap is passed through, so colours assigned during loading are shared with the owner.
   */
  private val graph = UIMetricGraph(colorMap, timeRange, fullKey, aPattern)
  override val root: Parent by fxml()

  override fun onShown() {
    graphs.children += (graph.root)
    VBox.setVgrow(graph.root, Priority.ALWAYS)

    graph.populateData()
  }

  override fun initialize() {

    pattern.text = aPattern
    fromRange.text = formatter.format(timeRange.from.dateTime())
    toRange.text = formatter.format(timeRange.to.dateTime())
  }

  fun onDestroy() {
    graph.onDestroy()
  }

  @FXML
  fun detach() {
    onDetach()
    backHomeBox.children.remove(detachBox)

    detachWindow(stackPane, fullKey.replace(Regex("\\u001F"), "/")) {
      graph.onDestroy()
    }
  }
}
