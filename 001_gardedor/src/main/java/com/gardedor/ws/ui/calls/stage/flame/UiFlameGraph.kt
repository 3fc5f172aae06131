/*
 * Draws a flame graph of an entry point's call tree in a JavaFX pane, next to two lists of top
 * off-CPU and on-CPU invocations. loadData builds the flame tree once, colors its nodes and
 * renders from the root. Clicking a rectangle re-renders with that node as the base: its ancestors
 * become full-width bars, and its descendants are laid out by one of three width rules picked by
 * the current distribution. Each render refills the shared rects list, which search and error
 * marking then recolor in place. Layout first places rows with y growing with depth, then flips
 * them so the base sits at the bottom.
 */
package com.gardedor.ws.ui.calls.stage.flame

import com.gardedor.ws.Defaults
import com.gardedor.ws.extensions.makeScreenshot
import com.gardedor.ws.extensions.randomColor
import com.gardedor.ws.model.EntryPoint
import com.gardedor.ws.model.FlameNode
import com.gardedor.ws.model.buildFlame
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.calls.stage.UiParameters
import com.gardedor.ws.ui.common.TopElement
import com.gardedor.ws.ui.common.saveFile
import com.gardedor.ws.ui.common.showError
import com.gardedor.ws.ui.components.PopupMenu
import com.gardedor.ws.ui.components.SearchField
import java.io.File
import javafx.application.Platform
import javafx.beans.property.BooleanProperty
import javafx.fxml.FXML
import javafx.scene.Group
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.ScrollPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

class UiFlameGraph(
    private val entryPoint: EntryPoint,
    private val errorsCheck: BooleanProperty? = null
) : View("partial/FlameGraph") {
    @FXML lateinit var rootStackPane: StackPane
    @FXML private lateinit var pane: Pane
    @FXML private lateinit var scrollPane: ScrollPane
    @FXML private lateinit var uiSearchBox: HBox
    @FXML private lateinit var fgBox: VBox
    @FXML lateinit var uiView: Label

    @FXML private lateinit var uiOffCpuList: ListView<TopElement>
    @FXML private lateinit var uiOnCpuList: ListView<TopElement>

    private val red = Color.web("#FF4464")
    /**
     * Holds the top y of the deepest row placed during a render. It is reset at the start of each
     * render and grown by one row at the end.
     */
    private var maxHeight: Double = 0.0
    private val FIXED_HEIGHT = 36.0
    private val MIN_WIDTH = 1.0
    private var errorsCheckEnabled = false
    /**
     * The node the current graph is drawn from. It stays null until loadData's queued block runs,
     * so renders and resizes before that draw nothing.
     */
    private var selectedNode: FlameNode? = null
    private var distribution = Distribution.OFF_CPU
    /**
     * Rectangles of the last render, in the order they were added: ancestors first, then the base,
     * then descendants. The list is emptied at each render and by onDestroy.
     */
    internal val rects = mutableListOf<FlameRectangle>()
    /**
     * Set after each render and cleared by onResizeRender, so a burst of size events queues only
     * one rerender until that rerender completes.
     */
    private var renderingInitialized = false

    private val searchField by lazy {
        SearchField("Type to Filter Applications", UiFlameGraphSearchFieldClosure2x1(this))
    }

    private val distributionCombo by lazy {
        PopupMenu(120.0).apply {
            for (dist in Distribution.values()) {
                addMenuItem(dist.display, action = UiFlameGraphDistributionComboClosure2x1x1x1(this@UiFlameGraph, dist))
            }
        }
    }

    override val root: Parent by fxml()

    override fun initialize() {
        uiView.text = Distribution.OFF_CPU.display
        uiView.setOnMouseClicked {
            val label = it.source as Label
            Platform.runLater {
                distributionCombo.hide()
                distributionCombo.show(label, PopupMenu.HPosition.RIGHT)
            }
        }
        // selectedNode is still null here, so the render returns at once; the call mainly sets the
        // starting distribution.
        switchDistribution(Distribution.OFF_CPU);

        uiOffCpuList.setCellFactory { UiFlameGraphInitializeClosure2x1(this) }
        uiOnCpuList.setCellFactory { UiFlameGraphInitializeClosure3x1(this) }

        // Clicking either list clears the other's selection, so at most one row is selected across
        // both lists.
        uiOffCpuList.setOnMouseClicked { uiOnCpuList.selectionModel.clearSelection() }
        uiOnCpuList.setOnMouseClicked { uiOffCpuList.selectionModel.clearSelection() }

        uiSearchBox.children.add(0, searchField.root)
        pane.style = "-fx-background-color: white"
        scrollPane.isFitToHeight = true

        // Rectangle widths come from fgBox's width, so any size change must lay the graph out
        // again.
        scrollPane.heightProperty().addListener { _, _, _ -> onResizeRender() }
        scrollPane.widthProperty().addListener { _, _, _ -> onResizeRender() }

        // Toggling the external flag switches between error highlighting and plain colors.
        errorsCheck?.addListener { _, _, newValue ->
            errorsCheckEnabled = newValue
            searchErrorsAndMark()
        }
    }

    internal fun showParameters(te: TopElement) {
        // Only invocations matched through the chosen top element are passed to the parameters
        // dialog; an empty result shows an error instead.
        val invs = entryPoint.findInvocationsWithParams(UiFlameGraphShowParametersInvsClosure(te))
        if (invs.isEmpty()) {
            showError(rootStackPane, "Parameters", "The selected method has no parameters.")
            return
        }
        Platform.runLater {
            UiParameters(rootStackPane, te.main, invs).show()
        }
    }

    /**
     * Synchronized so the check and clear of the flag happen together across listener calls.
     */
    @Synchronized private fun onResizeRender() {
        if (renderingInitialized) {
            renderingInitialized = false
            Platform.runLater { rerender() }
        }
    }

    /**
     * When exact, identifiers must match the text fully; otherwise a substring match is enough.
     * Non-matching rectangles get null, so earlier marks are replaced.
     */
    internal fun searchPatternAndMark(text: String, exact: Boolean = false) {
        Platform.runLater {
            for (rect in rects) {
                val c =
                    if (exact && rect.identifier == text) red
                    else if (!exact && rect.identifier.contains(text)) red
                    else null
                rect.setColor(c)
            }
        }
    }

    private fun searchErrorsAndMark() {
        // The search entry is cleared first so search marks and error marks never show together.
        searchField.setEntry(null)
        if (errorsCheckEnabled) {
            for (rect in rects) {
                rect.setColor(if (rect.errorsCnt > 0) red else null)
            }
        } else {
            for (rect in rects) {
                rect.setColor(null)
            }
        }
    }

    private fun rerender() {
        selectedNode?.let { renderFlameGraph(pane, baseNode = it) }
    }

    /**
     * y is where the click happened. The inner runLater is queued after the one renderFlameGraph
     * queues, which scrolls to 1.0, so this later scroll to y divided by the pane height wins.
     */
    internal fun onNodeClick(node: FlameNode, y: Double) {
        Platform.runLater {
            selectedNode = node

            renderFlameGraph(pane, baseNode = node)
            if (searchField.getEntry().isNotBlank()) {
                searchPatternAndMark(searchField.getEntry())
            }
            Platform.runLater {
                scrollPane.vvalue = y / pane.heightProperty().get()
            }
        }
    }

    @FXML fun exportImage() {
        val window = root.scene.window
        saveFile(window, "Image export") {
            val output = if (it.name.endsWith("png")) it else File(it.absolutePath + ".png")
            pane.makeScreenshot(output, UiFlameGraphExportImageClosure1x1(this))
        }
    }

    /**
     * The default width is fgBox's width minus 10. baseNode may be null, and then nothing is
     * drawn.
     */
    private fun renderFlameGraph(flamePane: Pane,
                                 width: Double = fgBox.widthProperty().subtract(10).doubleValue(),
                                 scroll: ScrollPane = scrollPane,
                                 baseNode: FlameNode?) {
        if (baseNode == null) return

        maxHeight = FIXED_HEIGHT
        flamePane.children.clear()
        rects.clear()

        prepareFlameGraph4Parents(rects, width, baseNode)
        // The base node spans the full width, at the row of its own level.
        val rootRect = FlameRectangle(width, FIXED_HEIGHT, baseNode) { onNodeClick(baseNode, it) }
        rootRect.rectangle.y = baseNode.level * FIXED_HEIGHT.toDouble()
        rects.add(rootRect)

        // CALLS has no branch of its own and uses the generic layout in the else arm.
        when (distribution) {
            Distribution.CPU -> prepareFlameGraph4ChildrenCPU(rects, 0.0, width, baseNode)
            Distribution.OFF_CPU -> prepareFlameGraph4ChildrenOffCPU(rects, 0.0, width, baseNode)
            else -> prepareFlameGraph4Children(rects, 0.0, width, baseNode)
        }

        val group = Group()
        group.children.addAll(rects)
        // maxHeight is the top of the deepest row, so one more row gives its bottom. For example,
        // a deepest level of 3 gives y 108 and a height of 144.
        maxHeight += FIXED_HEIGHT

        flamePane.prefHeight = maxHeight
        flamePane.minHeight = maxHeight
        flamePane.children.add(group)
        renderingInitialized = true

        Platform.runLater {
            // Using the larger of the viewport and the content height puts a short graph at the
            // bottom of a tall viewport.
            val height = if (scroll.viewportBounds.height > maxHeight) scroll.viewportBounds.height else maxHeight
            upsideDown(rects, height)

            // Scrolls to the bottom, where the base node ends up after the flip.
            scroll.vvalue = 1.0
        }
    }

    /**
     * Lays out children by their fill+empty counts. The parent passes on only the fill part of its
     * width: with a width of 100, fill 3 and empty 1, the children share 75. Two children with
     * totals of 2 and 2 then get 37.5 each. Children narrower than MIN_WIDTH are skipped with
     * their subtrees, and x does not advance for them, so later siblings close the gap.
     */
    private fun prepareFlameGraph4Children(rects: MutableList<FlameRectangle>,
                                           nodeX: Double,
                                           nodeWidth: Double,
                                           node: FlameNode) {
        if (node.children.isEmpty()) return

        val childrenTotalWidth = node.getFillCount() * nodeWidth / (node.getFillCount() + node.getEmptyCount())
        val total = node.children.map { it.getEmptyCount() + it.getFillCount() }.sum()

        var x = nodeX
        for (cn in node.children) {
            val cnWidth = (cn.getEmptyCount() + cn.getFillCount()) * childrenTotalWidth / total
            if (MIN_WIDTH > cnWidth) continue

            val fr = FlameRectangle(cnWidth, FIXED_HEIGHT, cn, UiFlameGraphPrepareFlameGraph4ChildrenFrClosure(this, cn))
            val r = fr.rectangle
            r.x = x
            r.y = cn.level * FIXED_HEIGHT.toDouble()
            if (maxHeight < r.y) {
                maxHeight = r.y
            }
            rects.add(fr)

            // The recursion receives only this child's fill share of its width as the space for
            // its own children.
            val chTotalWidth = cn.getFillCount() * cnWidth / (cn.getFillCount() + cn.getEmptyCount())
            prepareFlameGraph4Children(rects, x, chTotalWidth, cn)

            x += cnWidth
        }
    }

    /**
     * Width is proportional to off-CPU time, taken as total duration minus CPU time. A parent with
     * no off-CPU time draws no children.
     */
    private fun prepareFlameGraph4ChildrenOffCPU(rects: MutableList<FlameRectangle>,
                                                 nodeX: Double,
                                                 nodeWidth: Double,
                                                 node: FlameNode) {
        if (node.children.isEmpty()) return

        val diff = node.getTotalDuration() - node.getTotalCPU()
        if (0 >= diff) return

        var x = nodeX
        val children = ArrayList(node.children)
        // Sorts ascending, so the children with the most off-CPU time are placed at the right.
        children.sortWith(Comparator { o1, o2 ->
            val v1 = o1.getTotalDuration()-o1.getTotalCPU()
            val v2 = o2.getTotalDuration()-o2.getTotalCPU()
            v1.compareTo(v2)
        })
        for (cn in children) {
            if (0 >= cn.getTotalDuration() - cn.getTotalCPU()) continue

            var cnOff = cn.getTotalDuration() - cn.getTotalCPU()
            // Caps a child's share at the parent's, so no single child is wider than its parent.
            // For example, a parent with 200 off-CPU time and width 100, and a child with 50,
            // gives a width of 25.
            if (cnOff > diff) cnOff = diff

            val cnWidth = cnOff * nodeWidth / diff
            if (MIN_WIDTH > cnWidth) continue

            val fr = FlameRectangle(cnWidth, FIXED_HEIGHT, cn, UiFlameGraphPrepareFlameGraph4ChildrenOffCPUFrClosure(this, cn))
            val r = fr.rectangle
            r.x = x
            r.y = cn.level * FIXED_HEIGHT.toDouble()
            if (maxHeight < r.y) {
                maxHeight = r.y
            }
            rects.add(fr)

            prepareFlameGraph4ChildrenOffCPU(rects, x, cnWidth, cn)

            x += cnWidth
        }
    }

    /**
     * Width is proportional to CPU time, and children are sorted descending so the largest sits at
     * the left. Children with zero CPU are skipped.
     */
    private fun prepareFlameGraph4ChildrenCPU(rects: MutableList<FlameRectangle>,
                                              nodeX: Double,
                                              nodeWidth: Double,
                                              node: FlameNode) {
        if (node.children.isEmpty()) return

        var x = nodeX
        val children = ArrayList(node.children)
        children.sortWith(Comparator { o1, o2 -> o2.getTotalCPU().compareTo(o1.getTotalCPU()) })
        for (cn in children) {
            if (0L == cn.getTotalCPU()) continue

            // A parent with no CPU time gives width 0, which the MIN_WIDTH check then drops.
            val cnWidth = if (node.getTotalCPU() > 0) cn.getTotalCPU() * nodeWidth / node.getTotalCPU() else 0.0
            if (MIN_WIDTH > cnWidth) continue

            val fr = FlameRectangle(cnWidth, FIXED_HEIGHT, cn, UiFlameGraphPrepareFlameGraph4ChildrenCPUFrClosure(this, cn))
            val r = fr.rectangle
            r.x = x
            r.y = cn.level * FIXED_HEIGHT.toDouble()
            if (maxHeight < r.y) {
                maxHeight = r.y
            }
            rects.add(fr)

            prepareFlameGraph4ChildrenCPU(rects, x, cnWidth, cn)

            x += cnWidth
        }
    }

    /**
     * Walks up from the base node, adding every ancestor at full width on the row of its own
     * level, until a node has no parent.
     */
    private fun prepareFlameGraph4Parents(rects: MutableList<FlameRectangle>, width: Double, baseNode: FlameNode) {
        val parent = baseNode.parent ?: return

        val rect = FlameRectangle(width, FIXED_HEIGHT, parent, true) { onNodeClick(parent, it) }
        rect.rectangle.y = parent.level * FIXED_HEIGHT.toDouble()
        rects.add(rect)

        prepareFlameGraph4Parents(rects, width, parent)
    }

    /**
     * Mirrors rows vertically. With a height of 144, y 0 becomes 108 and y 108 becomes 0, so level
     * 0 moves to the bottom row.
     */
    private fun upsideDown(rects: MutableList<FlameRectangle>, height: Double) {
        for (fr in rects) {
            val r = fr.rectangle
            r.y = height - r.y - FIXED_HEIGHT
            fr.relocate(r.x, r.y)
        }
    }

    /**
     * Gives every node in the subtree its own random color based on UI_GREEN, stored in
     * userObject. loadData is the only caller.
     */
    private fun setFlameNodeColor(node: FlameNode) {
        node.userObject = randomColor(Defaults.UI_GREEN)
        for (it in node.children) {
            setFlameNodeColor(it)
        }
    }

    /**
     * Each render replaces the rectangles, so an active search, or else error marking, is applied
     * again after the new render.
     */
    internal fun switchDistribution(dist: Distribution) {
        distribution = dist
        Platform.runLater {
            renderFlameGraph(pane, baseNode = selectedNode)

            if (searchField.getEntry().isNotBlank()) {
                searchPatternAndMark(searchField.getEntry())
            } else if (errorsCheckEnabled) {
                searchErrorsAndMark()
            }
        }
    }

    fun loadData() {
        // Runs only while no node is selected. Once the queued block has set selectedNode, later
        // calls do nothing.
        if (selectedNode != null) return

        uiOffCpuList.items.addAll(entryPoint.extractTopOffCpuInvocations())
        uiOnCpuList.items.addAll(entryPoint.extractTopOnCpuInvocations())

        Platform.runLater {
            // Building, coloring and drawing the tree all run on the FX thread.
            val cnode = buildFlame(entryPoint.root)
            selectedNode = cnode
            setFlameNodeColor(cnode)
            renderFlameGraph(pane, baseNode = cnode)
        }
    }

    /**
     * Drops the rectangles and the pane's contents.
     */
    fun onDestroy() {
        rects.clear()
        pane.children.clear()
    }

    /**
     * display is the text for the popup menu entries and the uiView label, and toString returns
     * it.
     */
    enum class Distribution(
        val display: String
    ) {
        CALLS("invocations"),
        CPU("on-cpu"),
        OFF_CPU("off-cpu");

        override fun toString(): String {
            return display
        }
    }
}
