/*
 * Shows one agent's thread dump in a JavaFX view: a table of threads, counts per thread state, and
 * the stack trace of the selected thread. initialize binds each table column to a ThreadData
 * property by name, installs renderers for the native, state and lock columns, and links table
 * selection to the details text area. setup then asks managerService for the agent's dump and, in
 * its callback, fills the summary labels, loads the rows and tallies threads per state into the
 * states map. The labels and table are injected from FXML, so they must be injected before
 * initialize or the setup callback touches them, or the lateinit fields throw.
 */
package com.gardedor.ws.ui

import com.gardedor.common.ThreadDump.ThreadData
import com.gardedor.ws.managerService
import com.gardedor.ws.misc.createCircle
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.ui.common.formatter
import com.gardedor.ws.ui.preferences.DefaultAppSettings

import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap

import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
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
 * wsAgent is both the source of the dump and the name shown in the agent label; dumpTime is only
 * formatted into the timestamp label.
 */
class UIThreadDump(private val wsAgent: WSAgent, private val dumpTime: LocalDateTime) :
    ViewController("ThreadDump") {

    @FXML
    private lateinit var peak: Label

    @FXML
    private lateinit var timestamp: Label

    @FXML
    private lateinit var agent: Label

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
    private lateinit var dumpTable: TableView<ThreadData>

    @FXML
    private lateinit var threadName: TableColumn<ThreadData, String>

    @FXML
    private lateinit var lockName: TableColumn<ThreadData, String>

    @FXML
    private lateinit var lockOwner: TableColumn<ThreadData, String>

    @FXML
    private lateinit var native: TableColumn<ThreadData, Boolean>

    @FXML
    private lateinit var threadState: TableColumn<ThreadData, String>

    @FXML
    private lateinit var threadId: TableColumn<ThreadData, Long>

    /**
     * Thread counts keyed by state name, filled by setup; it is never cleared, so a second setup
     * call adds the new dump's counts onto the old ones.
     */
    private val states: HashMap<String, Int> = hashMapOf()

    /**
     * One color per lock name, shared by all lock cells so the same lock keeps its color when
     * cells are reused during scrolling.
     */
    private val colorsMap = ConcurrentHashMap<String, Color>()

    override val root: Parent by fxml()

    override fun initialize() {

        timestamp.text = formatter.format(dumpTime)
        agent.text = wsAgent.name

        // PropertyValueFactory finds the value by these strings at run time, for example
        // "inNative" resolves to an inNative property or getter on ThreadData; a misspelled name
        // leaves the column blank instead of failing to compile.
        native.cellValueFactory = PropertyValueFactory("inNative")
        threadState.cellValueFactory = PropertyValueFactory("stateName")
        threadName.cellValueFactory = PropertyValueFactory("name")
        lockName.cellValueFactory = PropertyValueFactory("lockname")
        lockOwner.cellValueFactory = PropertyValueFactory("lockowner")
        threadId.cellValueFactory = PropertyValueFactory("id")

        threadId.style = "-fx-alignment: CENTER-RIGHT;"

        // Renders the native flag as a small circle, green when the thread is in native code and
        // grey otherwise, with no text.
        native.cellFactory = Callback {
            val cell = object : TableCell<ThreadData, Boolean>() {
                public override fun updateItem(item: Boolean?, empty: Boolean) {
                    super.updateItem(item, empty)

                    if (!empty && item != null) {
                        graphic = if (item) {
                            createCircle(6.0, DefaultAppSettings.UI_GREEN)
                        } else {
                            createCircle(6.0, DefaultAppSettings.UI_GREY)
                        }
                    } else {
                        // Cells are reused as rows scroll, so both graphic and text are cleared to
                        // keep an empty row from showing a previous thread's circle.
                        graphic = null
                        text = null
                    }
                }
            }
            cell.style = "-fx-alignment: center"
            cell
        }

        threadState.cellFactory = Callback {
            object : TableCell<ThreadData, String>() {
                public override fun updateItem(item: String?, empty: Boolean) {
                    super.updateItem(item, empty)

                    if (!isEmpty) {
                        text = item
                        // BLOCKED, RUNNABLE, WAITING and TIMED_WAITING each get their own text
                        // color; any other state name, such as NEW, uses the theme's text color.
                        val xstyle = when (item) {
                            Thread.State.BLOCKED.name -> "#E65100"
                            Thread.State.RUNNABLE.name -> "#00bfa5"
                            Thread.State.WAITING.name -> "#CF8E4A"
                            Thread.State.TIMED_WAITING.name -> "#E9AB44"
                            else -> "-fx-text-inner-color"
                        }
                        style = "-fx-alignment: CENTER; -fx-font-weight: bold; -fx-text-fill: $xstyle"
                    }
                }
            }
        }

        lockName.cellFactory = Callback {
            object : TableCell<ThreadData, String>() {
                public override fun updateItem(item: String?, empty: Boolean) {
                    super.updateItem(item, empty)

                    if (item != null && !empty) {
                        text = item
                        // each lock name keeps the same color across cells
                        val c = colorsMap.computeIfAbsent(item, UIThreadDumpInitializeUpdateItemCClosure3x1x1)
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
        // With single selection one stack trace is shown at a time; clearing the selection passes
        // a null newValue, which empties the text area.
        dumpTable.selectionModel.selectedItemProperty().addListener(object : ChangeListener<ThreadData> {
            override fun changed(
                observable: ObservableValue<out ThreadData>,
                oldValue: ThreadData?,
                newValue: ThreadData?
            ) {
                threadDetails.text = newValue?.stackTrace
            }
        })
    }

    fun setup() {
        // Every label and the table are filled only inside this callback, so until it runs the
        // view shows just the timestamp and agent name.
        managerService.dumpThreadsData(wsAgent) { ts ->
            peak.text = ts.peakCount.toString()
            total.text = ts.threads.size.toString()
            daemon.text = ts.daemonThreadCount.toString()
            started.text = ts.totalStartedThreadCount.toString()
            dumpTable.items.addAll(ts.threads)
            var totalStatesCnt = 0
            for (td in ts.threads) {
                // Tally example: threads in states RUNNABLE, RUNNABLE, WAITING give states
                // {RUNNABLE=2, WAITING=1}.
                var cnt = states[td.stateName] ?: 0
                cnt += 1
                states[td.stateName] = cnt
                totalStatesCnt += 1
            }

            // Only these five states have labels; a state with no threads never enters the map, so
            // its label keeps its FXML text instead of showing 0.
            for ((key, value) in states) {
                if (key == Thread.State.NEW.name) {
                    newState.text = value.toString()
                }

                if (key == Thread.State.RUNNABLE.name) {
                    runnableState.text = value.toString()
                }

                if (key == Thread.State.WAITING.name) {
                    waitingState.text = value.toString()
                }

                if (key == Thread.State.TIMED_WAITING.name) {
                    timedwaitingState.text = value.toString()
                }

                if (key == Thread.State.BLOCKED.name) {
                    blockedState.text = value.toString()
                }
            }
        }
    }
}
