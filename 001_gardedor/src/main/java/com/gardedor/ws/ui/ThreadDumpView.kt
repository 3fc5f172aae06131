/*
 * Shows one agent's thread dump in a JavaFX window: a table of threads, summary counters and a
 * stack-trace pane. initialize sets up how each column reads its value and draws its cell, and
 * makes the selected row's stack trace show in the text area. setup asks the service for the dump,
 * then on the FX thread fills the counters, appends the rows and counts threads per state into
 * states. Both methods use the injected controls, so the fxml root must be loaded before either
 * runs.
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
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import javafx.application.Platform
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
import javafx.util.Callback

/**
 * a is the agent whose threads are dumped; t is only formatted into the timestamp label.
 */
class ThreadDumpView(
    private val a: WSAgent,
    private val t: LocalDateTime,
) : View("ThreadDump") {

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
     * Maps a thread state name to how many threads of the dump are in it; it is filled only in
     * setup and then read to set the five state labels.
     */
    private val states: HashMap<String, Int> = hashMapOf()

    // one stable random color per lock name
    internal val colorsMap = ConcurrentHashMap<String, Color>()

    override val root: Parent by fxml()

    override fun initialize() {
        timestamp.text = formatter.format(t)
        // PropertyValueFactory looks properties up by name through reflection, so each string must
        // match a property or getter of ThreadData, or the column shows empty cells.
        native.cellValueFactory = PropertyValueFactory("inNative")
        threadState.cellValueFactory = PropertyValueFactory("stateName")
        threadName.cellValueFactory = PropertyValueFactory("name")
        lockName.cellValueFactory = PropertyValueFactory("lockname")
        lockOwner.cellValueFactory = PropertyValueFactory("lockowner")

        // Shows a 6px circle instead of text: green when the thread is in native code, grey when
        // not. Empty or null cells clear both graphic and text, because JavaFX reuses cells while
        // scrolling.
        native.cellFactory = Callback<TableColumn<ThreadDump.ThreadData, Boolean>, TableCell<ThreadDump.ThreadData, Boolean>> {
            object: TableCell<ThreadDump.ThreadData, Boolean>() {
                override fun updateItem(item: Boolean?, empty: Boolean) {
                    super.updateItem(item, empty)
                    if (!empty && item != null) {
                        graphic = if (item) createCircle(6.0, Defaults.UI_GREEN) else createCircle(6.0, Defaults.UI_GREY)
                    } else {
                        graphic = null
                        text = null
                    }
                }
            }.apply {
                // Centers the circle graphic within the column.
                style = "-fx-alignment: center"
            }
        }

        threadState.cellFactory = Callback {
            object : TableCell<ThreadDump.ThreadData, String>() {
                override fun updateItem(item: String?, empty: Boolean) {
                    super.updateItem(item, empty)
                    if (!isEmpty) {
                        text = item
                        // Maps the state name to a text color, e.g. "BLOCKED" gives "#E65100".
                        // NEW, TERMINATED or any other name falls back to the theme's default text
                        // color.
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

        lockName.cellFactory = Callback<TableColumn<ThreadDump.ThreadData, String>, TableCell<ThreadDump.ThreadData, String>> {
            object: TableCell<ThreadDump.ThreadData, String>() {
                override fun updateItem(item: String?, empty: Boolean) {
                    super.updateItem(item, empty)
                    if (item != null && !empty) {
                        text = item

                        // computeIfAbsent gives each lock name one color for the life of this
                        // view. Rows naming the same lock therefore show matching circles, even
                        // after cells are reused.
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

        dumpTable.selectionModel.selectionMode = SelectionMode.SINGLE
        // newValue is null when the selection is cleared, which empties the details area.
        dumpTable.selectionModel.selectedItemProperty().addListener { _, _, newValue ->
            threadDetails.text = newValue?.stackTrace
        }
    }

    fun setup() {
        // The dump is handled inside Platform.runLater, so every control update happens on the FX
        // application thread.
        service.dumpThreadsData(a) { Platform.runLater {
            peak.text = it.peakCount.toString()
            total.text = it.threads.size.toString()
            daemon.text = it.daemonThreadCount.toString()
            started.text = it.totalStartedThreadCount.toString()
            // Rows are appended to the table's current items, not replacing them.
            dumpTable.items.addAll(it.threads)

            var totalStatesCnt = 0
            it.threads.forEach { td ->
                states[td.stateName] = states.getOrDefault(td.stateName, 0) + 1
                totalStatesCnt++
            }
            // Only states that at least one thread is in set a label, so labels for states with no
            // threads keep their text from the fxml. TERMINATED has no label and is skipped.
            states.entries.forEach {
                if (it.key == Thread.State.NEW.name) {
                    newState.text = it.value.toString()
                }
                if (it.key == Thread.State.RUNNABLE.name) {
                    runnableState.text = it.value.toString()
                }
                if (it.key == Thread.State.WAITING.name) {
                    waitingState.text = it.value.toString()
                }
                if (it.key == Thread.State.TIMED_WAITING.name) {
                    timedwaitingState.text = it.value.toString()
                }
                if (it.key == Thread.State.BLOCKED.name) {
                    blockedState.text = it.value.toString()
                }
            }
        } }
    }
}
