/*
 * Fetches an application's exceptions for a time range and lists them, with per-exception actions
 * for stack traces, occurrence graphs and affected entry points. initialize wires the list cells
 * and blurs the split pane under a busy indicator. retrieveData fetches once, sums the totals and,
 * on the JavaFX thread, fills the list and removes the blur. Cell callbacks call timeDistribution,
 * which keeps one graph per exception name in a map that its close action also edits, and
 * pullAffectedCalls, which pushes an entry-points view onto the perspective.
 */
package com.gardedor.ws.ui.inspector.exceptions

import com.gardedor.ws.service
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.server.TopException
import com.gardedor.ws.types.DurationRange
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.Perspective
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.calls.UiEntryPoints
import com.gardedor.ws.ui.common.BusyView
import com.gardedor.ws.ui.common.EmptyPane
import com.gardedor.ws.ui.common.GardedorBarChart
import java.util.concurrent.ConcurrentHashMap
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.ScrollPane
import javafx.scene.control.SplitPane
import javafx.scene.effect.GaussianBlur
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/**
 * durRange defaults to unbounded and is applied to both the exception list query and the
 * occurrence queries.
 */
class ExceptionsView(private val rootView: Perspective,
                     internal val app: Application,
                     internal val timeRange: TimeRange,
                     private val durRange: DurationRange = DurationRange.UNBOUNDED
                     ) : View("inspector/Errors") {

    @FXML
    private lateinit var uiExceptions: ListView<TopException>
    @FXML
    internal lateinit var stackPane: StackPane
    @FXML
    private lateinit var splitPane: SplitPane
    @FXML
    internal lateinit var graphsBox: VBox
    @FXML
    private lateinit var rootBox: VBox
    @FXML
    private lateinit var graphsPane: ScrollPane

    /**
     * Summed over every fetched exception in retrieveData and never reset, so the once-only guard
     * there is what prevents double counting.
     */
    private var totalRoot: Long = 0
    private var totalErrors: Long = 0

    private val busy = BusyView()

    private val exceptions = arrayListOf<TopException>()
    internal val graphs = ConcurrentHashMap<String, UiOccurrenceGraph>()

    private var initialized = false

    override val root: Parent by fxml()

    override fun initialize() {
        uiExceptions.placeholder = EmptyPane("NO DATA FOUND").root
        busy.startBusy(stackPane, rootBox)
        splitPane.effect = GaussianBlur()
        uiExceptions.setCellFactory {
            object: ListCell<TopException>() {
                override fun updateItem(item: TopException?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Cells are reused, so the graphic is cleared first; an empty cell would
                    // otherwise keep showing a previous row's view.
                    graphic = null
                    item?.let {
                        graphic = ExceptionListCellView(it,
                                { ExceptionStackTraceView(stackPane, app, timeRange, it.exceptionClass).show() },
                                { timeDistribution(it.exceptionClass.name, it.exceptionClass.id) },
                                { pullAffectedCalls(it.exceptionClass.id, it.exceptionClass.name) }).root
                    }
                }
            }
        }
    }

    internal fun pullAffectedCalls(exceptionId: Symbol.Id, exceptionClass: String) {
        // The entry-points view gets a fetch function that maps its time range to an
        // affected-entry-points query for this exception id; moreResults then triggers the first
        // load.
        Platform.runLater {
            val uiRC = UiEntryPoints(app, rootView, timeRange) { tr, handler ->
                service.pullAffectedEntryPoints(app, tr, exceptionId) { _, list ->
                    handler(list)
                }
            }
            rootView.pushView(uiRC, "Entry Points")
            uiRC.moreResults()
        }
    }

    fun retrieveData(application: Application) {
        // the data is pulled only once per view
        if (initialized) {
            return
        }
        // Set before the asynchronous request, so a second call made while the first is still
        // pending also returns early.
        initialized = true
        service.pullTopExceptions(application, null, timeRange, durRange, false) { _, result ->
            Platform.runLater {
                exceptions.addAll(result)
                exceptions.forEach {
                    totalErrors += it.total
                    totalRoot += it.root
                }
                renderData()
            }
        }
    }

    internal fun timeDistribution(exception: String, exceptionId: Symbol.Id) {
        // Graphs are keyed by exception name, so a repeated click adds nothing; the close callback
        // removes both the map entry and the node, which allows reopening later.
        if (graphs.containsKey(exception)) {
            return
        }
        val graph = UiOccurrenceGraph(stackPane, exception, timeRange) {
            graphs.remove(exception)?.let { graphsBox.children.remove(it.root) }
        }
        graphs[exception] = graph
        // Index 0 puts the newest graph on top, and resetting vvalue scrolls the pane up to it.
        graphsBox.children.add(0, graph.root)
        graphsPane.vvalue = 0.0
        service.pullExceptionOccurrences(app.id, exceptionId, timeRange, durRange) { _, result ->
            Platform.runLater {
                // The chart spans timeRange.from to timeRange.to; selecting a bar forwards its
                // position, the maximum value and the bar's bounds to the graph, while deselecting
                // clears them.
                graph.setGraph(GardedorBarChart(timeRange.from, timeRange.to, result
                        , {
                            graph.barUnselected()
                        }) { xPosition, maxVal, from, thru ->
                    graph.barSelected(xPosition, maxVal, from, thru)
                })
            }
        }
    }

    private fun renderData() {
        uiExceptions.items.addAll(exceptions)
        busy.disable(stackPane)
        splitPane.effect = null
    }

    fun onDestroy() {
        exceptions.clear()
        graphs.clear()
        graphsBox.children.clear()
    }
}
