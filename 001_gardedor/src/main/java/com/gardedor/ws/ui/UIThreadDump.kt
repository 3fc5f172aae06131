/*
 * Shows one thread dump of an agent in a JavaFX view. initialize fills the header labels from the
 * constructor values and wires the table columns, their cell renderers and the row-selection
 * listener. setup then asks managerService for the dump and, in its callback, fills the summary
 * labels, the table rows and the per-state counts. The states map and the table items are only
 * ever added to, so each further setup call adds to what earlier calls left.
 */
package com.gardedor.ws.ui

import com.gardedor.core.protocol.ThreadDump
import com.gardedor.ws.managerService
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.misc.createCircle
import com.gardedor.ws.misc.randomColor
import com.gardedor.ws.ui.common.formatter
import com.gardedor.ws.ui.preferences.DefaultAppSettings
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
import javafx.util.Callback

/**
 * wsAgent names the agent in the header and is the target of the dump request; createdAt is only
 * formatted into the timestamp label.
 */
class UIThreadDump constructor(private val wsAgent: WSAgent,
                               private val createdAt: LocalDateTime
) : ViewController("ThreadDump") {

    @FXML
    private lateinit var peak : Label

    @FXML
    private lateinit var timestamp : Label

    @FXML
    private lateinit var agent : Label

    @FXML
    private lateinit var total: Label

    @FXML
    private lateinit var daemon : Label

    @FXML
    private lateinit var started : Label

    @FXML
    private lateinit var newState : Label

    @FXML
    private lateinit var runnableState : Label

    @FXML
    private lateinit var waitingState : Label

    @FXML
    private lateinit var timedwaitingState: Label

    @FXML
    private lateinit var blockedState : Label

    @FXML
    private lateinit var threadDetails : TextArea

    @FXML
    private lateinit var dumpTable : TableView<ThreadDump.ThreadData>

    @FXML
    private lateinit var threadName : TableColumn<ThreadDump.ThreadData, String>

    @FXML
    private lateinit var lockName : TableColumn<ThreadDump.ThreadData, String>

    @FXML
    private lateinit var lockOwner : TableColumn<ThreadDump.ThreadData, String>

    @FXML
    private lateinit var native : TableColumn<ThreadDump.ThreadData, Boolean>

    @FXML
    private lateinit var threadState : TableColumn<ThreadDump.ThreadData, String>

    @FXML
    private lateinit var threadId : TableColumn<ThreadDump.ThreadData, Long>

    /**
     * Thread count per state name, filled by setup and read back into the five state labels; names
     * other than those five are counted but never shown.
     */
    private val states = hashMapOf<String, Int>()

    // one color per lock name, so threads on the same lock share a marker color
    internal val colorsMap = ConcurrentHashMap<String, Color>()

    override val root: Parent by fxml()

    override fun initialize() {
        timestamp.text = formatter.format(createdAt)
        agent.text = wsAgent.name

        // PropertyValueFactory finds each value by property name on ThreadData, so these strings
        // must match its getters or properties; a name that matches nothing leaves the column
        // blank instead of failing.
        native.cellValueFactory = PropertyValueFactory("inNative")
        threadState.cellValueFactory = PropertyValueFactory("stateName")
        threadName.cellValueFactory = PropertyValueFactory("name")
        lockName.cellValueFactory = PropertyValueFactory("lockname")
        lockOwner.cellValueFactory = PropertyValueFactory("lockowner")
        threadId.cellValueFactory = PropertyValueFactory("id")
        threadId.style = "-fx-alignment: CENTER-RIGHT;"
        // Draws a green dot for threads in native code and a grey one otherwise. Empty rows clear
        // both graphic and text, so a reused cell does not keep an old dot.
        native.cellFactory = Callback {
            object : TableCell<ThreadDump.ThreadData, Boolean>() {
                override fun updateItem(item : Boolean?, empty : Boolean) {
                    super.updateItem(item, empty)
                    if (!empty && item != null){
                        graphic = if (item) createCircle(6.0, DefaultAppSettings.UI_GREEN) else createCircle(6.0, DefaultAppSettings.UI_GREY)
                    } else {
                        graphic = null
                        text = null
                    }
                }
            }.also { it.style = "-fx-alignment: center" }
        }
        threadState.cellFactory = Callback {
            object : TableCell<ThreadDump.ThreadData, String>() {
                override fun updateItem(item : String?, empty : Boolean) {
                    super.updateItem(item, empty)
                    if (!isEmpty){
                        text = item
                        // Each of the four listed states gets a fixed color, and any other value,
                        // such as NEW, falls back to the looked-up -fx-text-inner-color. For
                        // example, "BLOCKED" gives "-fx-text-fill: #E65100".
                        val xstyle = when(item) {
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
            object : TableCell<ThreadDump.ThreadData, String>() {
                override fun updateItem(item : String?, empty : Boolean) {
                    super.updateItem(item, empty)
                    if (item != null && !empty){
                        text = item
                        // computeIfAbsent picks a random color at 60% opacity the first time a
                        // lock name is seen and returns that same color later, so the dot keeps
                        // its color when cells are re-rendered on scroll.
                        val automatic = colorsMap.computeIfAbsent(item) { randomColor(opacity = 0.60) }
                        graphic = Circle().also {
                            it.radius = 6.0
                            it.fill = automatic
                        }
                    } else {
                        text = null
                        graphic = null
                    }
                }
            }
        }

        dumpTable.selectionModel.selectionMode = SelectionMode.SINGLE
        // When the selection is cleared, newValue is null and the details area is given null text.
        dumpTable.selectionModel.selectedItemProperty().addListener { _, _, newValue -> threadDetails.text = newValue?.stackTrace }
    }

    fun setup() {
        // The lambda runs with the received dump as it; every label and table update below happens
        // there.
        managerService.dumpThreadsData(wsAgent) {
            peak.text = it.peakCount.toString()
            // Total is the length of the returned thread list, not a counter reported by the dump.
            total.text = it.threads.size.toString()
            daemon.text = it.daemonThreadCount.toString()
            started.text = it.totalStartedThreadCount.toString()
            dumpTable.items.addAll(it.threads)

            var totalStatesCnt = 0
            for (td in it.threads) {
                // A missing state starts at 0. For example, the states RUNNABLE, WAITING and
                // RUNNABLE give RUNNABLE=2 and WAITING=1.
                var cnt = states[td.stateName] ?: 0
                cnt++
                states[td.stateName] = cnt
                totalStatesCnt++
            }

            // A state with no threads has no entry here, so its label keeps whatever text it had
            // before.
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
