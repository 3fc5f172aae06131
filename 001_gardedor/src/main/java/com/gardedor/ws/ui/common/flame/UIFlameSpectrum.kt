/*
 * Aggregates the nodes of a flame-graph tree into one row per node id, with CPU, off-CPU, call and
 * error totals, and shows those rows in a table. generateSpectrum is the entry point. It does
 * nothing when given the same root again. It reuses a list cached in nodesMap for a root it has
 * seen. Otherwise it shows the busy overlay and hands the root to a daemon thread built by
 * UIFlameSpectrumGenerateSpectrumClosure2. extractUniqueNames groups a tree's nodes by id, and
 * extractShares sums each group into a share. Selecting a row passes that row's id to the
 * constructor callback.
 */
package com.gardedor.ws.ui.common.flame

import com.gardedor.ws.fdbc.database.FlameNode
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.common.UIBusy
import java.util.concurrent.ConcurrentHashMap
import javafx.application.Platform
import javafx.beans.property.SimpleObjectProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.SelectionMode
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import kotlin.concurrent.thread

class UIFlameSpectrum(private val onFindOnFlameGraph : (id: String) -> Unit) : ViewController("partial/FlameSpectrum") {
    @FXML
    internal lateinit var rootVBoxPane: VBox

    @FXML
    internal lateinit var table: TableView<FlameNodeShare>

    @FXML
    private lateinit var methodCol: TableColumn<FlameNodeShare, String>

    @FXML
    private lateinit var cpuCol: TableColumn<FlameNodeShare, Long>

    @FXML
    internal lateinit var offCol: TableColumn<FlameNodeShare, Long>

    @FXML
    private lateinit var callsCol: TableColumn<FlameNodeShare, Long>

    @FXML
    private lateinit var errorsCol: TableColumn<FlameNodeShare, Long>

    @FXML
    internal lateinit var stackPane: StackPane

    @FXML
    internal lateinit var topBox: VBox

    /* non-fxml fields */
    internal val busy = UIBusy()
    /**
     * Taken from the root just before the background thread starts; off-CPU is the root's wall
     * duration minus its CPU.
     */
    private var totalCPU : Long = 0L
    private var totalOffCPU : Long = 0L
    internal var totalCalls : Long = 0L

    internal val MAX_COMPONENTS = 20
    /**
     * Compared by identity, so only the very same FlameNode instance counts as already shown.
     */
    private var currentRootNode: FlameNode? = null
    /**
     * Keyed by the root node; a hit in generateSpectrum fills the table from this list without
     * walking the tree again.
     */
    internal val nodesMap = ConcurrentHashMap<FlameNode, List<FlameNodeShare>>()

    override val root: Parent by fxml()

    private val topOffCpu = SimpleObjectProperty<FlameNodeShare>()

    override fun initialize() {
        methodCol.cellValueFactory = PropertyValueFactory("methodPreviewName")
        callsCol.cellValueFactory = PropertyValueFactory("totalCalls")
        errorsCol.cellValueFactory = PropertyValueFactory("totalErrors")
        table.selectionModel.selectionMode = SelectionMode.SINGLE
        methodCol.style = "-fx-text-overrun: center-ellipsis;"
        callsCol.style="-fx-alignment: CENTER-RIGHT;"
        errorsCol.style="-fx-alignment: CENTER-RIGHT;"
        offCol.style="-fx-alignment: CENTER-RIGHT;"
        cpuCol.style="-fx-alignment: CENTER-RIGHT;"
        cpuCol.cellValueFactory = UIFlameSpectrumInitializeClosure
        offCol.cellValueFactory = UIFlameSpectrumInitializeClosure2
        methodCol.cellFactory = UIFlameSpectrumInitializeClosure3
        offCol.cellFactory = UIFlameSpectrumInitializeClosure4
        cpuCol.cellFactory = UIFlameSpectrumInitializeClosure5
        callsCol.cellFactory = UIFlameSpectrumInitializeClosure6
        errorsCol.cellFactory = UIFlameSpectrumInitializeClosure7

        // newValue is null when the selection is cleared, and then the callback is not called.
        table.selectionModel.selectedItemProperty().addListener { _, _, newValue ->
            if(newValue != null)
                onFindOnFlameGraph(newValue.id)
        }
    }

    /**
     * The new UITopFlameNode is built and appended on the FX application thread, so this can be
     * called from the generating thread.
     */
    internal fun renderTopContributor(ns: FlameNodeShare, type: TopNodeType) {
        Platform.runLater {
            val top = UITopFlameNode(ns, type)
            topBox.children.add(top.root)
        }
    }

    fun generateSpectrum(root: FlameNode) {
        if(currentRootNode === root)
            return /* spectrum data have already been generated */
        else
            currentRootNode = root

        // Cleared directly before any early return, so a cache hit and a fresh build both start
        // from an empty table.
        table.items.clear()
        Platform.runLater { topBox.children.clear() }

        // On a cache hit the busy overlay is never started, so there is no endBusy to pair with
        // it.
        val list = nodesMap[root]
        if(list != null) {
            /* spectrum data have been cached for this expansion */
            Platform.runLater {
                table.items.addAll(list)
                table.sortOrder.add(offCol)
                offCol.sortType = TableColumn.SortType.DESCENDING
            }
            return
        }

        /* Start busy animation while table is being rebuilt */
        busy.startBusy(stackPane, rootVBoxPane)

        this.totalCPU = root.totalCPU
        // For example, totalDuration 500 and totalCPU 120 give totalOffCPU 380.
        this.totalOffCPU = root.totalDuration - root.totalCPU

        // As a daemon thread it does not keep the JVM alive if the window closes mid-build.
        thread(start = true, isDaemon = true, block = UIFlameSpectrumGenerateSpectrumClosure2(this, root))
    }

    /**
     * Depth-first walk that gives each distinct id one share holding every node with that id. The
     * TOTAL node gets no share, but its children are still visited.
     */
    internal fun extractUniqueNames(node: FlameNode?, uniques: MutableMap<String, FlameNodeShare>) {

        if(node == null)
            return

        if(FlameNode.TOTAL != node.id) {
            val ns = uniques.computeIfAbsent(node.id) { FlameNodeShare(node) }
            ns.nodes.add(node)
        }

        for(child in node.children) {
            extractUniqueNames(child, uniques)
        }
    }

    internal fun extractShares(uniques: Map<String, FlameNodeShare>) : MutableList<FlameNodeShare> {
        val shares = mutableListOf<FlameNodeShare>()

        for(ns in uniques.values) {
            /* aggregate statistics of shares */
            for(node in ns.nodes) {

                /* check for recursively appearing function */
                var n: FlameNode? = node
                // Walks up the ancestors looking for one with the same id; a match leaves n null.
                while(n?.parent != null) {
                    if(n.parent!!.id == node.id) {
                        n = null
                        break;
                    } else {
                        n = n.parent
                    }
                }

                // For a chain A → B → A, the inner A's time already lies inside the outer A's, so
                // only the outer A adds CPU and off-CPU. Calls and errors still count both.
                if(n != null) {
                    ns.totalCPU  += node.totalCPU
                    ns.totalOffCPU += node.totalDuration - node.totalCPU
                }

                ns.totalCalls += (node.fillCount + node.emptyCount)
                ns.totalErrors += node.errorsCount
            }

            /* contained nodes are cleared once their statistics are aggregated */

            ns.nodes.clear()
            shares.add(ns)
        }

        return shares
    }
}
