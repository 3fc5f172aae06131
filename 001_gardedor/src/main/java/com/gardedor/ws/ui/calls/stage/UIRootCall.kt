/*
 * Shows one root call as a tree of nested calls in a tree table, with a details panel for the
 * selected row, header labels and a context menu for navigating and filtering the tree. initialize
 * fills the labels, wires the columns and listeners, and hides the content behind a blurred busy
 * overlay. loadData then builds the tree at once or requests details from databaseService with a
 * callback. displayTree sets rootItem and rootValue and removes the overlay. The search, gap,
 * expand, error-filter and export actions all work on the TreeItem hierarchy under rootItem, so
 * they need displayTree to have run first.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.databaseService
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.managerService
import com.gardedor.ws.misc.dateTime
import com.gardedor.ws.misc.saveFile
import com.gardedor.ws.model.CallWrapper
import com.gardedor.ws.model.RootCallWrapper
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.calls.RecordsCtxMenu
import com.gardedor.ws.ui.calls.UICallDetails
import com.gardedor.ws.ui.common.UIBusy
import com.gardedor.ws.ui.common.flame.UIFlameGraph
import com.gardedor.ws.ui.preferences.AppConfiguration
import com.jfoenix.controls.JFXTabPane
import java.text.NumberFormat
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.CheckMenuItem
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.Menu
import javafx.scene.control.MenuItem
import javafx.scene.control.RadioMenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.SplitPane
import javafx.scene.control.Tab
import javafx.scene.control.TextField
import javafx.scene.control.ToggleGroup
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeTableColumn
import javafx.scene.control.TreeTableView
import javafx.scene.control.cell.TreeItemPropertyValueFactory
import javafx.scene.effect.GaussianBlur
import javafx.scene.input.KeyEvent
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Duration

/**
 * The wrapper passed in supplies the root call, agent name and call counts, and ViewController
 * receives the "calls/RootCallWindow" layout name.
 */
class UIRootCall(val superInvocationWrapper: RootCallWrapper) : ViewController("calls/RootCallWindow") {
    /**
     * Gives an abbreviated weekday, two-digit day, abbreviated month and four-digit year in the
     * default locale, and is used only for the rcTime header.
     */
    private val formatter = DateTimeFormatter.ofPattern("E dd MMM yyyy", Locale.getDefault())

    @FXML
    internal lateinit var rootPane: StackPane

    @FXML
    internal lateinit var rootVBoxPane: VBox

    @FXML
    private lateinit var paramsValue: VBox

    @FXML
    internal lateinit var treeTable: TreeTableView<CallWrapper>
    @FXML
    private lateinit var durationCol: TreeTableColumn<CallWrapper, Double>
    @FXML
    private lateinit var componentCol: TreeTableColumn<CallWrapper, String>
    @FXML
    private lateinit var cpuCol: TreeTableColumn<CallWrapper, Double>
    @FXML
    private lateinit var timeCol: TreeTableColumn<CallWrapper, String>
    @FXML
    private lateinit var paramsCol: TreeTableColumn<CallWrapper, String>
    @FXML
    private lateinit var errorsCol: TreeTableColumn<CallWrapper, Int>

    @FXML
    internal lateinit var mainSplit: SplitPane

    @FXML
    private lateinit var ctxConfMenu: Menu
    @FXML
    private lateinit var rcTime: Label
    @FXML
    private lateinit var agentName: Label
    @FXML
    private lateinit var regCalls: Label
    @FXML
    private lateinit var totCalls: Label
    @FXML
    private lateinit var maxDepth: Label

    @FXML
    internal lateinit var spectrumTab: Tab
    @FXML
    internal lateinit var fgTab: Tab
    @FXML
    private lateinit var tabPane: JFXTabPane

    @FXML
    internal lateinit var searchEntry: TextField

    /**
     * Built by its closure the first time it is read, not when this controller is created.
     */
    internal val flameGraphUI: UIFlameGraph by lazy(UIRootCallFlameGraphUIClosure2)

    /**
     * initialize adds this overlay to rootPane, and displayTree removes it once the tree is set.
     */
    private val busy = UIBusy()
    /**
     * Both stay null until displayTree runs, so findTimeGap's non-null assertion fails if it is
     * called earlier.
     */
    internal var rootItem: TreeItem<CallWrapper>? = null
    internal var rootValue: CallWrapper? = null

    internal val epositionProperty = SimpleBooleanProperty(false)
    /**
     * Read by findHole on every step, and also sets the starting check state of the "Ignore Leaf
     * Calls" menu item.
     */
    internal val ignoreLeavesInGap = SimpleBooleanProperty(true)
    /**
     * Created lazily, on first access, with the same rootPane and wrapper as this window.
     */
    internal val tableUI: UIRootCallSpectrum by lazy { UIRootCallSpectrum(rootPane, superInvocationWrapper) }

    override val root: Parent by fxml()

    /**
     * Applies saved widths and visibility only to columns whose id has an entry in the saved
     * layout; columns without an entry are left alone.
     */
    internal fun setupColumnsLayout() {
        val totalWidth = treeTable.widthProperty()
        AppConfiguration.layout?.let { layout ->
            layout.superInvocationStageLayout?.tableColumns?.let { conf ->
                treeTable.columnResizePolicy = TreeTableView.UNCONSTRAINED_RESIZE_POLICY

                treeTable.columns.forEach { c ->
                    conf[c.id]?.let { l ->
                        c.prefWidth = totalWidth.multiply(l.widthPercentage.get()).get()
                        c.isVisible = l.visible.get()

                        // Binding comes after the saved values are read, so later user resizes and
                        // hides flow back into the layout, while the bind itself does not
                        // overwrite the values first.
                        l.widthPercentage.bind(c.widthProperty().divide(totalWidth))
                        l.visible.bind(c.visibleProperty())
                    }
                }

                treeTable.columnResizePolicy = TreeTableView.CONSTRAINED_RESIZE_POLICY
            }
        }
    }

    override fun initialize() {
        // The header date is the root call's timestamp, shown through formatter.
        rcTime.text = formatter.format(superInvocationWrapper.rootCall.timestamp.dateTime())

        // This 300 ms transition is handed, together with this controller, to the search-text
        // listener.
        val pause = PauseTransition(Duration.millis(300.0))
        searchEntry.textProperty().addListener(UIRootCallInitializeClosure(this, pause))

        tabPane.selectionModel.selectedItemProperty().addListener(UIRootCallInitializeClosure2(this))

        treeTable.contextMenu = tableTreeContextMenu()
        treeTable.onKeyReleased = UIRootCallInitializeClosure3<KeyEvent>(this)

        agentName.text = superInvocationWrapper.agentName
        // Registered calls are printed raw, while total calls use locale grouping, so 12345 shows
        // as "12,345" in an English locale.
        regCalls.text = superInvocationWrapper.registeredCallsProperty().get().toString()
        totCalls.text = NumberFormat.getIntegerInstance().format(
            superInvocationWrapper.totalCallsProperty().get())

        durationCol.style = "-fx-alignment: CENTER;"
        errorsCol.style = "-fx-alignment: CENTER-RIGHT;"
        timeCol.style = "-fx-alignment: CENTER;"

        // TreeItemPropertyValueFactory finds the named property (for example timeProperty() or
        // getTime()) on the CallWrapper in each row.
        timeCol.cellValueFactory = TreeItemPropertyValueFactory("time")
        errorsCol.cellValueFactory = TreeItemPropertyValueFactory("errors")
        componentCol.cellValueFactory = TreeItemPropertyValueFactory("component")
        paramsCol.cellValueFactory = TreeItemPropertyValueFactory("paramsPreview")

        val progressTableCell = UIRootCallInitializeClosure4
        cpuCol.cellValueFactory = UIRootCallInitializeClosure5
        cpuCol.cellFactory = UIRootCallInitializeClosure6

        durationCol.cellValueFactory = UIRootCallInitializeClosure7(this)
        durationCol.cellFactory = UIRootCallInitializeClosure8
        componentCol.cellFactory = UIRootCallInitializeClosure9(this)
        errorsCol.cellFactory = UIRootCallInitializeClosure10

        // The details panel sits inside paramsValue and takes all spare vertical space.
        val uiCallDetails = UICallDetails(rootPane)
        paramsValue.children.add(uiCallDetails.root)
        VBox.setVgrow(uiCallDetails.root, Priority.ALWAYS)

        // The content stays blurred and disabled until displayTree removes the busy overlay and
        // clears both.
        rootVBoxPane.effect = GaussianBlur()
        rootVBoxPane.isDisable = true
        rootPane.children.add(busy.root)

        treeTable.selectionModel.selectedItemProperty().addListener(UIRootCallInitializeClosure11(this, uiCallDetails))

        // The panel starts empty; the selection listener above fills it later.
        uiCallDetails.clearData()

        // The closure runs on the FX thread after initialize has returned.
        Platform.runLater(UIRootCallInitializeClosure12(this))
    }

    private fun tableTreeContextMenu(): ContextMenu {
        // RecordsCtxMenu provides the base items, and the tree-view, gap, expand, position and
        // export items are added below them.
        val ctx1 = RecordsCtxMenu(rootPane, UIRootCallTableTreeContextMenuCtxClosure(this))

        val completePath = RadioMenuItem("Complete")
        completePath.isSelected = true
        completePath.setOnAction(UIRootCallTableTreeContextMenuClosure(this))

        val criticalPath = RadioMenuItem("Critical")
        criticalPath.setOnAction(UIRootCallTableTreeContextMenuClosure2(this))

        val excPath = RadioMenuItem("Exceptions")
        excPath.setOnAction(UIRootCallTableTreeContextMenuClosure3(this))

        // The shared ToggleGroup lets only one of the three tree views be selected, with
        // "Complete" selected at the start.
        val tgGroup = ToggleGroup()
        completePath.toggleGroup = tgGroup
        criticalPath.toggleGroup = tgGroup
        excPath.toggleGroup = tgGroup

        val pathMenu = Menu("Tree View")
        pathMenu.items.addAll(completePath, criticalPath, excPath)
        ctx1.items.addAll(SeparatorMenuItem(), pathMenu)

        val findHole = MenuItem("Find a Duration Gap")
        findHole.setOnAction(UIRootCallTableTreeContextMenuClosure4(this))

        val ignoreLeafGap = CheckMenuItem("Ignore Leaf Calls")
        ignoreLeafGap.isSelected = ignoreLeavesInGap.get()
        ignoreLeafGap.setOnAction(UIRootCallTableTreeContextMenuClosure5(this))

        val expandAll = MenuItem("Expand All")
        expandAll.setOnAction(UIRootCallTableTreeContextMenuClosure6(this))

        val elements = CheckMenuItem("Elements Position")
        elements.setOnAction(UIRootCallTableTreeContextMenuClosure7(this))

        val export = MenuItem("Export...")
        export.setOnAction(UIRootCallTableTreeContextMenuClosure8(this))

        ctx1.items.addAll(SeparatorMenuItem(), findHole, ignoreLeafGap, SeparatorMenuItem(), expandAll, elements, export)
        return ctx1
    }

    internal fun displayTree() {
        maxDepth.text = "" + superInvocationWrapper.rootCall.maxDepth
        rootValue = CallWrapper(superInvocationWrapper.rootCall)
        // The root is wrapped in a LazyTreeItem, set as the table root, and selected as the first
        // row.
        rootItem = LazyTreeItem(rootValue).apply {
            treeTable.root = this
            treeTable.selectionModel.selectFirst()
        }

        // Expansion and overlay removal are put off to a later FX pulse; the contains check lets a
        // second displayTree call skip the removal.
        Platform.runLater {
            rootItem?.isExpanded = true

            if (rootPane.children.contains(busy.root)) {
                rootPane.children.remove(busy.root)
                rootVBoxPane.effect = null
                rootVBoxPane.isDisable = false
            }
        }
    }

    /**
     * Expands ti and every ancestor up to the top, so the selected row is in an expanded branch; a
     * null ti skips the loop.
     */
    internal fun selectElement(ti: TreeItem<CallWrapper>?) {
        var e = ti

        while (e != null) {
            e.isExpanded = true
            e = e.parent
        }

        treeTable.selectionModel.select(ti)
    }

    /**
     * Depth-first pre-order search: returns ti when its class name, method name or any parameter
     * key or value contains text, ignoring case; otherwise the first match among its children,
     * left to right; otherwise null.
     */
    internal fun searchTree(text: String, ti: TreeItem<CallWrapper>?): TreeItem<CallWrapper>? {
        return ti?.let { el ->
            val cw = el.value

            if (cw.className.contains(text, true) ||
                cw.methodName.contains(text, true) ||
                     cw.c.parameters.any { entry ->
                         (entry.key.contains(text, true) ||
                                 entry.value.contains(text, true))
                     })
                // The fold stops recursing once e is non-null, so if a second child matches, later
                // siblings are never visited.
                el
            else
                el.children.fold(null as TreeItem<CallWrapper>?) { e, t ->
                    e ?: searchTree(text, t)
                }

        }
    }

    // Remembers in b the call with the largest own duration (its duration minus that of its children).
    private fun findHole(c: TreeItem<CallWrapper>, hole: Long, b: AtomicReference<TreeItem<CallWrapper>>) {
        val invokees = c.children
        // With ignoreLeavesInGap on, a leaf is skipped and never becomes the candidate; since it
        // has no children, nothing below it is lost.
        if (ignoreLeavesInGap.get() && invokees.isEmpty()) return

        val duration = c.value.c.duration
        // Each child duration is cut to Int before summing.
        val sum = invokees.sumOf { it.value.c.duration.toInt() }
        // Own time is clamped at zero: a duration of 100 with children of 30 and 50 gives 20, and
        // children summing to 120 give 0.
        val d = (duration - sum).coerceAtLeast(0)
        // The current best is recomputed from b on every call; hole is used only while b is still
        // empty.
        val best = b.get()?.let { bc ->
            (bc.value.c.duration - bc.children.sumOf { it.value.c.duration.toInt() }).coerceAtLeast(0)
        } ?: hole
        // Only a strictly larger value replaces the candidate, so ties keep the earlier call in
        // pre-order, and a call with zero own time is never chosen when starting from 0.
        val h = if (d > best) {
            b.set(c)
            d
        } else hole

        invokees.forEach { e -> findHole(e, h, b) }
    }

    /**
     * Starts from rootItem with a hole of 0 and an empty reference; if no call has positive own
     * time, the selection is left unchanged.
     */
    internal fun findTimeGap() {
        val ar = AtomicReference<TreeItem<CallWrapper>>()
        findHole(rootItem!!, 0, ar)

        ar.get()?.let { durationGapItem ->
            selectElement(durationGapItem)
        }
    }

    fun loadData() {
        // Without the CONFIGURE_AGENTS permission, the configuration submenu is disabled.
        if (!managerService.hasPermission(UserPermission.CONFIGURE_AGENTS)) ctxConfMenu.isDisable = true
        // A root call with exactly one registered call is shown right away; any other count first
        // loads details through databaseService, and the callback closure handles the result.
        if (1 == superInvocationWrapper.rootCall.registeredCallsCount) {
            displayTree()
        } else {
            databaseService.pullRootCallDetails(superInvocationWrapper, UIRootCallLoadDataClosure(this))
        }
    }

    /**
     * Expands the whole subtree recursively; a null item does nothing.
     */
    internal fun expandAll(item: TreeItem<CallWrapper>?) {
        item?.isExpanded = true
        item?.children?.forEach { expandAll(it) }
    }

    /**
     * A child stays only if errors is non-zero or it threw an exception; a removed child takes its
     * whole subtree with it, and the recursion then goes into the remaining children.
     */
    internal fun extractErrors(item: TreeItem<CallWrapper>) {
        item.isExpanded = true

        // Removals are collected into a separate list first, so children is not changed while
        // filter is still walking it.
        val toDelete = item.children.filter { it.value.errors == 0 && !it.value.c.isExceptionThrown }
        toDelete.forEach { it.parent.children.remove(it) }
        item.children.forEach { extractErrors(it) }
    }

    internal fun exportStack() {
        val scene = rootPane.scene

        // Opens a save dialog owned by this window, starting at the last export location; the
        // closure receives the chosen result.
        saveFile(scene.window, "Export Execution Stack as XML",
            AppConfiguration.lastConfigurationExportLocation, null, UIRootCallExportStackClosure(this))
    }
}
