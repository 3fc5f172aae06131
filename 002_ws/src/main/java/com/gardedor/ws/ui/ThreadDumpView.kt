/*
 * Shows one thread dump taken from an agent: a table of its threads with coloured cells, a
 * stack-trace pane for the selected row, and labels with thread totals and per-state counts.
 * initialize binds the FXML-injected columns and cells. setup then asks the service for the dump
 * and fills the labels, table and state counts from its callback. setup writes to lateinit
 * controls, so it has to run after FXML injection, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package com.gardedor.ws.ui

import com.gardedor.common.ThreadDump
import com.gardedor.ws.Defaults
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.service
import com.gardedor.ws.extensions.randomColor
import com.gardedor.ws.ui.common.createCircle
import com.gardedor.ws.ui.components.formatter

import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap

import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.SelectionMode
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextArea
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.paint.Color
import javafx.scene.shape.Circle

class ThreadDumpView(private val agent: WSAgent, private val time: LocalDateTime) : View("ThreadDump") {

    @FXML
    private lateinit var peak: Label

    @FXML
    private lateinit var timestamp: Label

    @FXML
    private lateinit var total: Label

    @FXML
    private lateinit var daemon: Label

    @FXML
    private lateinit var started: Label

    @FXML
    private lateinit var newState: Label

    @FXML
    private lateinit var runnableState: Label

    @FXML
    private lateinit var waitingState: Label

    @FXML
    private lateinit var timedwaitingState: Label

    @FXML
    private lateinit var blockedState: Label

    @FXML
    private lateinit var threadDetails: TextArea

    @FXML
    private lateinit var dumpTable: TableView<ThreadDump.ThreadData>

    @FXML
    private lateinit var threadName: TableColumn<ThreadDump.ThreadData, String>

    @FXML
    private lateinit var lockName: TableColumn<ThreadDump.ThreadData, String>

    @FXML
    private lateinit var lockOwner: TableColumn<ThreadDump.ThreadData, String>

    @FXML
    private lateinit var native: TableColumn<ThreadDump.ThreadData, Boolean>

    @FXML
    private lateinit var threadState: TableColumn<ThreadDump.ThreadData, String>

    /**
     * Maps a thread state name to how many listed threads are in that state; setup fills it.
     */
    private val states = HashMap<String, Int>()

    /**
     * Lives as long as the view, so a lock keeps one colour when cells are reused during scrolling
     * or redraws.
     */
    private val colorsMap = ConcurrentHashMap<String, Color>()

    override val root: Parent by fxml()

    /**
     * Binds each column to a ThreadData property and gives the native, state and lock-name columns
     * custom cells. The selection listener then drives the details pane.
     */
    override fun initialize() {
        timestamp.text = formatter.format(time)
        // PropertyValueFactory finds these names by reflection, as an ...Property method or a
        // getter such as getInNative or isInNative. A misspelt name leaves the column blank
        // instead of failing.
        native.setCellValueFactory(PropertyValueFactory("inNative"))
        threadState.setCellValueFactory(PropertyValueFactory("stateName"))
        threadName.setCellValueFactory(PropertyValueFactory("name"))
        lockName.setCellValueFactory(PropertyValueFactory("lockname"))
        lockOwner.setCellValueFactory(PropertyValueFactory("lockowner"))
        native.setCellFactory {
            val cell = object : TableCell<ThreadDump.ThreadData, Boolean>() {
                override fun updateItem(item: Boolean?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Cells are reused across rows, so an empty or null cell must drop the
                    // previous row's circle and text.
                    if (empty || item == null) {
                        graphic = null
                        text = null
                    } else {
                        // A radius-6 circle is green when the thread is in native code and grey
                        // otherwise.
                        graphic = if (item) {
                            val circle = createCircle(6.0, Defaults.UI_GREEN)
                            circle
                        } else {
                            val circle = createCircle(6.0, Defaults.UI_GREY)
                            circle
                        }
                    }
                }
            }
            cell.style = "-fx-alignment: center"
            cell
        }
        threadState.setCellFactory {
            object : TableCell<ThreadDump.ThreadData, String>() {
                override fun updateItem(item: String?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Colours the text by state name. For example, "BLOCKED" gets #E65100, while
                    // NEW or any unknown name falls back to the theme's -fx-text-inner-color.
                    if (!isEmpty) {
                        text = item
                        val xstyle = when (item) {
                            Thread.State.BLOCKED.name -> "#E65100"
                            Thread.State.RUNNABLE.name -> "#00bfa5"
                            Thread.State.WAITING.name -> "#CF8E4A"
                            Thread.State.TIMED_WAITING.name -> "#E9AB44"
                            else -> "-fx-text-inner-color"
                        }
                        style = "-fx-alignment: CENTER; -fx-text-fill: $xstyle"
                    }
                }
            }
        }
        lockName.setCellFactory {
            object : TableCell<ThreadDump.ThreadData, String>() {
                override fun updateItem(item: String?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // A null lock name clears text and graphic, so no circle is drawn for that
                    // row.
                    if (item != null && !empty) {
                        text = item
                        // each lock name keeps the same random colour across cells
                        val c = colorsMap.computeIfAbsent(item) {
                            randomColor(opacity = 0.6)
                        }
                        val circle = Circle().apply {
                            radius = 6.0
                            fill = c
                        }
                        graphic = circle
                    } else {
                        text = null
                        graphic = null
                    }
                }
            }
        }

        // With single selection the listener gets one row at a time. A null newValue, when the
        // selection is cleared, empties the details area through the safe call.
        dumpTable.selectionModel.selectionMode = SelectionMode.SINGLE
        dumpTable.selectionModel.selectedItemProperty().addListener { _, _, newValue ->
            threadDetails.text = newValue?.stackTrace
        }
    }

    /**
     * Asks the service for the agent's dump and fills every display from the callback's result;
     * nothing is shown until that callback runs.
     */
    fun setup() {
        service.dumpThreadsData(agent) {
            peak.text = it.peakCount.toString()
            // Total is the number of threads in the dump list itself, not a count field reported
            // by the dump.
            total.text = it.threads.size.toString()
            daemon.text = it.daemonThreadCount.toString()
            started.text = it.totalStartedThreadCount.toString()

            dumpTable.items.addAll(it.threads)
            var totalStatesCnt = 0
            // Tallies threads per state. For example, RUNNABLE, RUNNABLE and WAITING give
            // RUNNABLE=2 and WAITING=1.
            for (td in it.threads) {
                var cnt = states[td.stateName] ?: 0
                cnt++
                states[td.stateName] = cnt
                totalStatesCnt++
            }
            // Only states that occur get written, so a label for a state with no threads keeps its
            // text from the FXML.
            for (e in states.entries) {
                if (e.key == Thread.State.NEW.name) newState.text = e.value.toString()
                if (e.key == Thread.State.RUNNABLE.name) runnableState.text = e.value.toString()
                if (e.key == Thread.State.WAITING.name) waitingState.text = e.value.toString()
                if (e.key == Thread.State.TIMED_WAITING.name) timedwaitingState.text = e.value.toString()
                if (e.key == Thread.State.BLOCKED.name) blockedState.text = e.value.toString()
            }
        }
    }

}
