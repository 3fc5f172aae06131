/*
 * Shows details for one grid cell in two tabs: a flame graph and a paged list of root calls, both
 * queried with the cell's time range, duration range and selected agents. initialize shows a busy
 * overlay, and retrieveData must follow; the overlay ends once the flame graph reply arrives.
 */
package com.gardedor.ws.ui.grid

import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.databaseService
import com.gardedor.ws.fdbc.database.remote.AgentQuery
import com.gardedor.ws.model.PagingResult
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.calls.UIRootCalls
import com.gardedor.ws.ui.common.UIBusy
import com.gardedor.ws.ui.common.flame.UIFlameGraph
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Tab
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

class UICallsGridCellDetails(private val cell: UICallsGrid.Cell, private val selectedAgents: Set<Long>) :
  ViewController("grid/CallsGridCellDetails") {

  @FXML
  private lateinit var rootPane: StackPane

  @FXML
  private lateinit var rootVBox: VBox

  @FXML
  private lateinit var fgTab: Tab

  @FXML
  private lateinit var callsTab: Tab

  private val busy = UIBusy()

  private val flameGraphUI by lazy { UIFlameGraph() }

  override val root: Parent by fxml()

  override fun initialize() {
    busy.startBusy(rootPane, rootVBox)
  }

  fun retrieveData() {
    generateFlameGraph()
    retrieveCalls()
  }

  private fun retrieveCalls() {

    val agents = selectedAgents.map { AgentQuery(it, cell.timeRange) }
    // The first lambda spans a page's earliest to latest root-call timestamp, so each page passed
    // to it must be non-empty or the !! calls throw.
    val paging = PagingResult(agents, { calls ->
      val minRCW = calls.minBy { it.rootCall.timestamp }!!
      val maxRCW = calls.maxBy { it.rootCall.timestamp }!!
      TimeRange(minRCW.rootCall.timestamp, maxRCW.rootCall.timestamp)
    }, { it.isEmpty() }, { aq, onQueryResponse ->   databaseService.pullRootCalls(aq, durationRange = cell.durRange) { rs, calls ->
      onQueryResponse(rs, calls.groupBy { rc -> rc.agentId.id })
    }
    })
    val uiRC = UIRootCalls(paging)
    uiRC.moreResults()

    // Tab content is changed through Platform.runLater so it happens on the JavaFX application
    // thread.
    Platform.runLater {
      callsTab.content = uiRC.root
      VBox.setVgrow(uiRC.root, Priority.ALWAYS)
    }
  }

  private fun generateFlameGraph() {
    databaseService.pullFlameGraph(cell.timeRange, cell.durRange, selectedAgents) { status, flames ->
      Platform.runLater {
        // With no flames the tab keeps its content, but the overlay still ends.
        if (flames.isNotEmpty()) {
          flameGraphUI.loadData(flames[0].rootNode)
          fgTab.content = flameGraphUI.root
        }

        busy.endBusy(rootPane, rootVBox)
      }
    }
  }
}
