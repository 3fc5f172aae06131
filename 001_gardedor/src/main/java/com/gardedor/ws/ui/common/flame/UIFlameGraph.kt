/*
 * Draws a call tree of FlameNode objects as a flame graph made of FlameRectangle shapes inside a
 * JavaFX Pane, and lets the user zoom, search and switch what the bar widths measure. loadData
 * receives or builds the tree and colors it. renderFlameGraph then lays out the selected node's
 * ancestors, the node itself and its descendants in one of three width modes, and finally flips
 * every y so the root row sits at the bottom. The rects list is shared state: each render clears
 * and refills it, and search marking, error marking and resize reruns all walk it. Most UI work is
 * posted through Platform.runLater.
 */
package com.gardedor.ws.ui.common.flame

import com.gardedor.ws.fdbc.database.Call
import com.gardedor.ws.fdbc.database.FlameNode
import com.gardedor.ws.fdbc.database.Flames
import com.gardedor.ws.misc.randomColor
import com.gardedor.ws.misc.saveFile
import com.gardedor.ws.model.RootCallWrapper
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.preferences.DefaultAppSettings

import javafx.application.Platform
import javafx.beans.property.BooleanProperty
import javafx.fxml.FXML
import javafx.scene.Group
import javafx.scene.Parent
import javafx.scene.control.RadioMenuItem
import javafx.scene.control.ScrollPane
import javafx.scene.control.TextField
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

/**
 * When errorsCheck is given, toggling it marks rectangles that have errors in red; when it is
 * null, no error marking is ever triggered.
 */
class UIFlameGraph(private val errorsCheck: BooleanProperty? = null) : ViewController("partial/FlameGraph") {

    @FXML
    internal lateinit var rootStackPane: StackPane
    @FXML
    internal lateinit var pane: Pane
    @FXML
    internal lateinit var scrollPane: ScrollPane
    @FXML
    internal lateinit var searchEntry: TextField

    @FXML
    private lateinit var fgBox: VBox
    @FXML
    private lateinit var spectrumBox: VBox
    @FXML
    private lateinit var callsItem: RadioMenuItem
    @FXML
    private lateinit var oncpuItem: RadioMenuItem
    @FXML
    private lateinit var offcpuItem: RadioMenuItem

    private val red = Color.web("#FF4464")

    /**
     * Holds the largest rectangle top seen during layout, plus one row, and is used both as the
     * pane height and as the minimum height for the flip.
     */
    internal var maxHeight = 0.0

    private val FIXED_HEIGHT = 36.0
    private val MIN_WIDTH = 1.0

    private var errorsCheckEnabled = false

    /**
     * The base of the current view, which rerender and switchDistribution draw from; once it is
     * non-null, loadData(RootCallWrapper) does nothing.
     */
    var selectedNode: FlameNode? = null
    /**
     * Starts as OFF_CPU, which matches offcpuItem being preselected in initialize.
     */
    private var distribution = DISTRIBUTION.OFF_CPU

    private val rects = mutableListOf<FlameRectangle>()

    /**
     * Set to true only at the end of the posted part of renderFlameGraph, so resize events are
     * ignored until a first layout has finished.
     */
    internal var renderingInitialized = false

    /**
     * Built on first access, which is the spectrumBox insertion in initialize.
     */
    private val spectrum : UIFlameSpectrum by lazy(UIFlameGraphSpectrumClosure2(this))

    override val root: Parent by fxml()

    override fun initialize() {
        callsItem.setOnAction { switchDistribution(DISTRIBUTION.CALLS) }
        oncpuItem.setOnAction { switchDistribution(DISTRIBUTION.CPU) }
        offcpuItem.setOnAction { switchDistribution(DISTRIBUTION.OFF_CPU) }
        offcpuItem.isSelected = true

        pane.style = "-fx-background-color: white"

        scrollPane.heightProperty().addListener { _, _, _ -> onResizeRender() }
        scrollPane.widthProperty().addListener { _, _, _ -> onResizeRender() }

        // Null or empty text clears every mark.
        searchEntry.textProperty().addListener { _, _, newValue ->
            if (newValue != null && newValue.isNotEmpty())
                searchPatternAndMark(newValue)
            else for (rect in rects) rect.setColor(null)
        }

        VBox.setVgrow(spectrum.root, Priority.ALWAYS)
        spectrumBox.children.add(spectrum.root)

        errorsCheck?.addListener { _, _, newValue ->
            errorsCheckEnabled = newValue
            searchErrorsAndMark()
        }
    }

    /**
     * Many resize events can arrive before a rerender runs; the flag is cleared on the first one
     * and only set again after the render finishes, so they collapse into a single rerender.
     */
    @Synchronized
    private fun onResizeRender() {
        if (renderingInitialized) {
            renderingInitialized = false
            Platform.runLater { rerender() }
        }
    }

    /**
     * With exact set, only identifiers equal to text match; otherwise any identifier containing
     * text matches. Rectangles that do not match get setColor(null), the same call used elsewhere
     * to clear marks.
     */
    internal fun searchPatternAndMark(text: String, exact: Boolean = false) {
        Platform.runLater {
            for (rect in rects) {
                rect.setColor(if (exact && rect.identifier == text) red
                else if (!exact && rect.identifier.contains(text)) red
                else null)
            }
        }
    }

    private fun searchErrorsAndMark() {
        // Setting the text to null fires the search listener, which clears all marks before the
        // error marks below are applied.
        searchEntry.text = null
        if (errorsCheckEnabled) {
            for (rect in rects) rect.setColor(if (rect.errorsCnt > 0) red else null)
        } else {
            for (rect in rects) rect.setColor(null)
        }
    }

    private fun rerender() {
        val selectedNode = this.selectedNode ?: return
        renderFlameGraph(pane, baseNode = selectedNode)
    }

    internal fun onNodeClick(node: FlameNode, y: Double) {
        Platform.runLater(UIFlameGraphOnNodeClickClosure(this, node, y));
    }

    @FXML
    fun exportImage() {
        val scene = root.scene
        val onSave = UIFlameGraphExportImageClosure(this)
        saveFile(scene.window, "Image export") { onSave(it) }
    }

    /**
     * By default the graph is drawn 10 units narrower than fgBox.
     */
    internal fun renderFlameGraph(p: Pane,
                                 w: Double = fgBox.widthProperty().subtract(10).doubleValue(),
                                 sp: ScrollPane = scrollPane,
                                 baseNode: FlameNode?) {

        // A null base leaves the previous drawing untouched.
        if (baseNode == null) return

        maxHeight = FIXED_HEIGHT
        p.children.clear()
        rects.clear()

        // Ancestors are added before the base node, each spanning the full width w.
        prepareFlameGraph4Parents(rects, w, baseNode)

        val rootRect = FlameRectangle(w, FIXED_HEIGHT, baseNode, { y -> onNodeClick(baseNode, y) })
        rootRect.rectangle.y = baseNode.level * FIXED_HEIGHT
        rects.add(rootRect)

        when (distribution) {
            DISTRIBUTION.CPU -> prepareFlameGraph4ChildrenCPU(rects, 0.0, w, baseNode)
            DISTRIBUTION.OFF_CPU -> prepareFlameGraph4ChildrenOffCPU(rects, 0.0, w, baseNode)
            else -> prepareFlameGraph4Children(rects, 0.0, w, baseNode)
        }

        val group = Group()
        group.children.addAll(rects)

        // Adds one row so the top row fits: if the deepest child is at level 3, its y is 108, so
        // maxHeight becomes 144.
        maxHeight += FIXED_HEIGHT
        p.prefHeight = maxHeight
        p.minHeight = maxHeight

        p.children.add(group)

        // Posted so that sp.height reflects the new layout. Flipping against the larger of the
        // viewport height and the content height keeps short graphs at the bottom, and a vvalue of
        // 1.0 scrolls down to the root row.
        Platform.runLater {
            val height = if (sp.height > maxHeight) sp.height else maxHeight
            upsideDown(rects, height)
            sp.vvalue = 1.0
            renderingInitialized = true
        }
    }

    /**
     * CALLS mode gives the children the filled fraction of nodeWidth and splits it by their
     * counts. For example, width 100 with fillCount 3 and emptyCount 1 leaves 75; children with
     * totals 2 and 4 out of 6 get 25 and 50.
     */
    private fun prepareFlameGraph4Children(rects: MutableList<FlameRectangle>,
                                           nodeX: Double,
                                           nodeWidth: Double,
                                           node: FlameNode) {

        if (node.children.isEmpty()) return

        val childrenTotalWidth = (node.fillCount * nodeWidth / (node.fillCount + node.emptyCount)).toDouble()
        var x = nodeX
        val total = node.children.map { it.emptyCount + it.fillCount }.sum()
        for (cn in node.children) {
            val cnWidth = (cn.emptyCount + cn.fillCount) * childrenTotalWidth / total

            // A skipped child does not advance x, and its whole subtree is left out.
            if (MIN_WIDTH > cnWidth) continue // skip not visible nodes

            val fr = FlameRectangle(cnWidth, FIXED_HEIGHT, cn, (UIFlameGraphPrepareFlameGraph4ChildrenFrClosure(this, cn)))
            val r = fr.rectangle
            r.x = x
            r.y = cn.level * FIXED_HEIGHT
            if (maxHeight < r.y) maxHeight = r.y
            rects.add(fr)

            val chTotalWidth = (cn.fillCount * cnWidth / (cn.fillCount + cn.emptyCount)).toDouble()
            prepareFlameGraph4Children(rects, x, chTotalWidth, cn)

            x += cnWidth
        }
    }

    /**
     * OFF_CPU mode scales by off-CPU time, which is totalDuration minus totalCPU. Each child's
     * off-CPU time is capped at the parent's. For example, parent off-CPU 200, width 100 and child
     * off-CPU 50 give a width of 25. A zero or negative parent value stops the descent.
     */
    private fun prepareFlameGraph4ChildrenOffCPU(rects: MutableList<FlameRectangle>,
                                                 nodeX: Double,
                                                 nodeWidth: Double,
                                                 node: FlameNode) {

        if (node.children.isEmpty()) return

        val diff = node.totalDuration - node.totalCPU
        if (0L >= diff) return

        var x = nodeX

        val children = ArrayList<FlameNode>(node.children)
        // Children are laid out left to right in the order the comparator closure gives, on a copy
        // so the node's own list is not reordered.
        children.sortWith(UIFlameGraphPrepareFlameGraph4ChildrenOffCPUClosure)
        for (cn in children) {

            if (0L >= cn.totalDuration - cn.totalCPU) continue

            val cnOff = if (cn.totalDuration - cn.totalCPU > diff) diff else cn.totalDuration - cn.totalCPU
            val cnWidth = cnOff * nodeWidth / diff

            if (MIN_WIDTH > cnWidth) continue // skip not visible nodes

            val fr = FlameRectangle(cnWidth, FIXED_HEIGHT, cn, (UIFlameGraphPrepareFlameGraph4ChildrenOffCPUFrClosure(this, cn)))
            val r = fr.rectangle
            r.x = x
            r.y = cn.level * FIXED_HEIGHT
            if (maxHeight < r.y) maxHeight = r.y
            rects.add(fr)

            prepareFlameGraph4ChildrenOffCPU(rects, x, cnWidth, cn)

            x += cnWidth
        }
    }

    /**
     * CPU mode gives each child its share of the parent's totalCPU. Children with zero CPU are
     * skipped, and a parent with zero CPU gives a width of 0, which is below MIN_WIDTH.
     */
    private fun prepareFlameGraph4ChildrenCPU(rects: MutableList<FlameRectangle>,
                                              nodeX: Double,
                                              nodeWidth: Double,
                                              node: FlameNode) {

        if (node.children.isEmpty()) return

        var x = nodeX
        val children = ArrayList<FlameNode>(node.children)
        children.sortWith(UIFlameGraphPrepareFlameGraph4ChildrenCPUClosure)
        for (cn in children) {

            if (0L == cn.totalCPU) continue
            val cnWidth = if (node.totalCPU > 0) cn.totalCPU * nodeWidth / node.totalCPU else 0.0

            if (MIN_WIDTH > cnWidth) continue // skip not visible nodes

            val fr = FlameRectangle(cnWidth, FIXED_HEIGHT, cn, UIFlameGraphPrepareFlameGraph4ChildrenCPUFrClosure(this, cn))
            val r = fr.rectangle
            r.x = x
            r.y = cn.level * FIXED_HEIGHT
            if (maxHeight < r.y) maxHeight = r.y
            rects.add(fr)

            prepareFlameGraph4ChildrenCPU(rects, x, cnWidth, cn)

            x += cnWidth
        }
    }

    /**
     * Recurses up the parent chain until a node has no parent, placing each ancestor at its own
     * level.
     */
    private fun prepareFlameGraph4Parents(rects: MutableList<FlameRectangle>, width: Double, baseNode: FlameNode) {

        val parent = baseNode.parent

        if (parent != null) {
            val rect = FlameRectangle(width, FIXED_HEIGHT, parent, true, { y -> onNodeClick(parent, y) })
            rect.rectangle.y = parent.level * FIXED_HEIGHT
            rects.add(rect)

            prepareFlameGraph4Parents(rects, width, parent)
        }
    }

    /**
     * Converts top-down offsets to bottom-up ones. For example, level 0 with height 400 gives y =
     * 400 - 0 - 36 = 364.
     */
    private fun upsideDown(rects: List<FlameRectangle>, height: Double) {
        for (fr in rects) {
            val r = fr.rectangle
            r.y = height - r.y - FIXED_HEIGHT
            fr.relocate(r.x, r.y)
        }
    }

    /**
     * Stores a random color based on UI_GREEN in each node's userObject, recursively over the
     * whole subtree.
     */
    private fun setFlameNodeColor(node: FlameNode) {
        node.userObject = randomColor(DefaultAppSettings.UI_GREEN)
        for(element in node.children) { setFlameNodeColor(element) }
    }

    /**
     * After the redraw, search marks or error marks are applied again to the newly built
     * rectangles.
     */
    private fun switchDistribution(dist: DISTRIBUTION) {
        distribution = dist
        Platform.runLater {
            renderFlameGraph(pane, baseNode = selectedNode)

            val text = searchEntry.text
            if (text != null && text.isNotEmpty())
                searchPatternAndMark(text)
            else if (errorsCheckEnabled)
                searchErrorsAndMark()
        }
    }

    /**
     * A null root is ignored. selectedNode is set at once, while coloring, drawing and the
     * spectrum run later on the FX thread.
     */
    fun loadData(root: FlameNode?){
        if (root == null) return

        selectedNode = root
        Platform.runLater {
            setFlameNodeColor(root)
            renderFlameGraph(pane, baseNode = root)
            spectrum.generateSpectrum(root)
        }
    }

    /**
     * The tree is built on the FX thread from siw.rootCall, which must be a Call or the cast
     * throws.
     */
    fun loadData(siw: RootCallWrapper) {
        if (selectedNode != null) return // all is loaded

        Platform.runLater {
            val cnode = Flames.buildFlame(siw.rootCall as Call)
            selectedNode = cnode
            setFlameNodeColor(cnode)

            renderFlameGraph(pane, baseNode = cnode)
            spectrum.generateSpectrum(cnode)
        }
    }

    /**
     * Drops all rectangles and the drawn group.
     */
    fun onDestroy() {
        rects.clear()
        this.pane.children.clear()
    }

    /**
     * toString returns the display label, so OFF_CPU shows as OFF-CPU.
     */
    enum class DISTRIBUTION(private val display: String) {
        CALLS("CALLS"), CPU("CPU"), OFF_CPU("OFF-CPU");

        override fun toString(): String {
            return display
        }
    }
}
