/*
 * Shows a searchable tree of metric symbols and opens graphs or group-by reports for the one
 * picked. On first show it makes two service requests: keys go straight into `currentSymbols`, and
 * class/method pairs are attached as children of cached class symbols before those classes are
 * added. Every reload or search clears `rootItem` and rebuilds it from `currentSymbols`, splitting
 * each raw name into folder nodes and a leaf. Clicking a row's action icon stores `selectedSymbol`
 * and `symbolParent`, and this must happen before `drawGraph` or `generateReport`, since both read
 * those fields.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.api.SymbolType
import com.gardedor.ws.extensions.humanReadableMethodPreview
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.server.ClassMethodId
import com.gardedor.ws.service
import com.gardedor.ws.service.symbolsCache
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.EmptyView
import com.gardedor.ws.ui.Perspective
import com.gardedor.ws.ui.common.BusyView
import com.gardedor.ws.ui.common.UiMetricsTree
import com.gardedor.ws.ui.common.makeIcon
import com.gardedor.ws.ui.components.PopupMenu
import com.gardedor.ws.ui.components.SearchField
import com.gardedor.ws.ui.metrics.forms.GroupByFormView
import com.gardedor.ws.ui.metrics.forms.NewGraphFormView
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Parent
import javafx.scene.control.Label
import javafx.scene.control.SelectionMode
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import org.objectweb.asm.commons.Method

class MetricsView : Perspective(
    "Search", "kv/MetricsSearch"
) {
    @FXML
    internal lateinit var rootPane: StackPane

    @FXML
    private lateinit var rootVBox: VBox

    @FXML
    private lateinit var tree: TreeView<UiMetricsTree.SymbolItem>

    @FXML
    private lateinit var filterBox: HBox

    @FXML
    override lateinit var uiBreadcrumbs: HBox

    @FXML
    private lateinit var uiViewBox: VBox

    @FXML
    private lateinit var uiSearchTree: VBox

    /**
     * Insertion-ordered set that is both the data source for the tree and the "already loaded"
     * flag read by `onShown`; service callbacks change it inside `synchronized`.
     */
    private val currentSymbols = LinkedHashSet<Symbol>()

    /**
     * Hidden root, as `isShowRoot` is false, so its children are the visible top level; it is
     * emptied and refilled on every reload or search.
     */
    private val rootItem = TreeItem(UiMetricsTree.SymbolItem("ROOT"))

    internal val newGraphView: NewGraphFormView by lazy(MetricsViewNewGraphViewClosure2(this))

    private val newGroupByView: GroupByFormView by lazy(MetricsViewNewGroupByViewClosure2(this))

    private val busy = BusyView()

    private var ctxRequested = false

    /**
     * Set by the action-icon click in `treeCell`; class rows leave it unchanged.
     */
    private var selectedSymbol: Symbol? = null

    /**
     * Holds the class item above a selected method and is null for keys, so `drawGraph` uses it to
     * choose between a method graph and a key graph.
     */
    private var symbolParent: Symbol? = null

    internal var recentApplication: Application? = null

    /**
     * Skips loading when symbols are already present; `refreshTree` clears the set first to force
     * a new load.
     */
    override fun onShown() {
        synchronized(currentSymbols) {
            if (currentSymbols.isNotEmpty())
                return
        }
        busy.startBusy(rootPane, rootVBox)
        // The response callback may run off the JavaFX thread, so the set update and tree rebuild
        // are posted with `runLater`; the busy overlay ends once keys arrive, independent of the
        // related-symbols request.
        service.pullSymbols(SymbolType.KEY) { _, response ->
            Platform.runLater {
                synchronized(currentSymbols) {
                    currentSymbols += response
                }
                reloadSymbols()
                busy.endBusy(rootPane, rootVBox)
            }
        }

        // The response pairs class ids with method ids; any id absent from `symbolsCache` is
        // fetched first, and the classes and response are handed to a callback object instead of
        // calling `refreshRelated` directly.
        service.pullRelatedSymbols { _, response ->

            val classes = response.distinctBy { it.classId }
            val methods = response.distinctBy { it.methodId }

            val methodsNotInCache = methods.filter {
                symbolsCache.getSymbol(SymbolType.METHOD, it.methodId) == null
            }

            val classesNotInCache = classes.filter {
                symbolsCache.getSymbol(SymbolType.CLASS, it.classId) == null
            }

            // Method and class ids share one set, so if method 7 and class 3 are both uncached the
            // request is for {7, 3}.
            val missingSymbols = methodsNotInCache.map { it.methodId }.toMutableSet()
            missingSymbols += classesNotInCache.map { it.classId }

            if (missingSymbols.isNotEmpty()) {
                service.pullSymbols(missingSymbols, MetricsViewOnShownClosure3x2(classes, response, this))
            } else {
                refreshRelated(classes, response)
            }
        }
    }

    override fun initialize() {
        // Only sets a flag; opening the menu is handled by the action icon in each cell.
        tree.setOnContextMenuRequested {
            ctxRequested = true
        }
        tree.selectionModel.selectionMode = SelectionMode.SINGLE
        tree.isShowRoot = false
        tree.setCellFactory {
            MetricsViewInitializeClosure2x1(this)
        }

        // Keeps non-class symbols whose name contains the trimmed text (ignoring case), or any
        // symbol with a matching child; for example "get" keeps a class only if one of its methods
        // contains "get". Unlike `reloadSymbols`, this path does not sort.
        val uiSearchBar = SearchField {
            rootItem.children.clear()
            if (it.isNullOrBlank()) {
                reloadSymbols()
            } else {
                currentSymbols.filter { s ->
                    (s.type != SymbolType.CLASS && s.name.contains(it.trim(), true)) ||
                            s.children?.any { c -> c.name.contains(it.trim(), true) } == true
                }.forEach { s ->
                    decomposeSymbol(s)
                }
            }
            rootItem.children.forEach { ti -> ti.isExpanded = true }
        }
        filterBox.children.add(0, uiSearchBar.root)
        // `decomposeSymbol` reads this field, so class children are filtered by the current entry
        // on every rebuild while a search is active.
        searchField = uiSearchBar
    }

    /**
     * The view fills the remaining height; `showMainView` puts the symbol tree back.
     */
    override fun setView(view: Parent) {
        uiViewBox.children.clear()
        VBox.setVgrow(view, Priority.ALWAYS)
        uiViewBox.children += view
    }

    override fun showMainView() {
        uiViewBox.children.clear()
        uiViewBox.children += uiSearchTree
    }

    private var searchField: SearchField? = null

    override val root: Parent by fxml()

    /**
     * A null `symbol` marks an intermediate folder made by `branch`; only leaf keys and methods
     * get the action icon.
     */
    internal fun treeCell(
        item: UiMetricsTree.SymbolItem,
        itemParent: UiMetricsTree.SymbolItem?
    ): HBox {
        val isBranch = item.symbol == null
        val label = Label(item.name)
        label.style = "-fx-text-fill: #979797"
        val node = if (isBranch) {
            makeIcon("/img/streamline-icon-folder@48x48.png", 20)
        } else {
            when (item.type) {
                SymbolType.KEY -> {
                    label.style = "-fx-text-fill: black"
                    makeIcon("/img/K.png", 20)
                }

                SymbolType.CLASS -> {
                    makeIcon("/img/C.png", 20)
                }

                SymbolType.METHOD -> {
                    label.style = "-fx-text-fill: black"
                    makeIcon("/img/M.png", 20)
                }

                else -> null
            }
        }
        label.graphic = node
        // Class leaves and folders show a label only, so the click handler below is never attached
        // to a visible icon for them.
        val hasAction = !isBranch && (item.type == SymbolType.METHOD || item.type == SymbolType.KEY)
        val pane = StackPane()
        val icon = makeIcon("/img/navigation-menu-vertical@32x2.png", 24)
        pane.children += icon
        pane.cursor = Cursor.HAND
        val menu = PopupMenu()

        menu.addMenuItem("Graph...", "streamline-icon-analytics-board-graph-line@32x32.png") {
            MetricsViewTreeCellActionMenuPopupClosure1x1x1(item, this).invoke()
        }

        // Keys get only the graph entry; methods also get "Group by...".
        if (item.type != SymbolType.KEY) {
            menu.addMenuItem("Group by...", "streamline-icon-hierarchy-4@64x64.png") {
                newGroupByView.show()
            }
        }

        // The selection is recorded before the menu opens, so menu actions see the row that was
        // clicked; hiding first repositions an already open menu.
        pane.setOnMouseClicked {
            if (item.type != SymbolType.CLASS) {
                selectedSymbol = item.symbol
                symbolParent = if (item.type == SymbolType.METHOD) {
                    itemParent?.symbol
                } else {
                    null
                }
            }
            menu.hide()
            menu.show(pane, PopupMenu.HPosition.LEFT)
        }

        val box = HBox()
        box.alignment = Pos.CENTER_LEFT
        box.children += label
        if (hasAction) {
            val actionBox = HBox()
            actionBox.alignment = Pos.CENTER_RIGHT
            actionBox.children += pane
            HBox.setHgrow(actionBox, Priority.ALWAYS)
            box.children += actionBox
        }
        return box
    }

    /**
     * Rebuilds, sorts, then expands only the first level; deeper single-child chains open through
     * the handler added in `branch`.
     */
    private fun reloadSymbols() {
        rootItem.children.clear()
        synchronized(currentSymbols) {
            currentSymbols.forEach { s ->
                decomposeSymbol(s)
            }
        }

        tree.root = rootItem
        sortAll(rootItem)
        rootItem.children.forEach { ti -> ti.isExpanded = true }
    }

    /**
     * A method-style name "a/b/C" splits into ["a", "b", "C"], giving folders a and b and the leaf
     * C.
     */
    private fun decomposeSymbol(symbol: Symbol) {
        // keys are split on the unit separator, everything else on '/'
        val list = symbol.rawName.split((if (symbol.type == SymbolType.KEY) "\\u001F" else "/").toRegex())
        branch(symbol, rootItem, list, 0, searchField?.getEntry())
    }

    /**
     * Walks the parts recursively, descending one level per part; a blank part ends the descent
     * for that symbol.
     */
    private fun branch(
        symbol: Symbol,
        parent: TreeItem<UiMetricsTree.SymbolItem>,
        parts: List<String>,
        i: Int,
        searchEntry: String?
    ) {
        val p = parts[i]
        if (p.trim().isEmpty())
            return
        if (i == parts.size - 1) {
            val leaf = TreeItem(UiMetricsTree.SymbolItem(p, symbol.type, symbol))
            parent.children += leaf
            // Sorts the class symbol's own child list in place, then adds each method under the
            // leaf with a readable signature, keeping only methods that match the search entry.
            if (symbol.type == SymbolType.CLASS) {
                symbol.children?.let {
                    if (it.size > 1) {
                        it.sortWith(MetricsViewBranchInlinedSortByClosure())
                    }
                }
                symbol.children?.forEach { child ->
                    val name = humanReadableMethodPreview(Method(child.name, child.description))
                    if (searchEntry.isNullOrBlank() || name.contains(searchEntry.trim(), true)) {
                        val t = TreeItem(UiMetricsTree.SymbolItem(name, child.type, child))
                        leaf.children += t
                    }
                }
            }
            return
        } else {
            // Folders are matched by display name only, so two symbols sharing a prefix reuse the
            // same folder node.
            val matching = parent.children.filter {
                it.value.name == p
            }
            val first = matching.firstOrNull()
            if (first != null) {
                branch(symbol, first, parts, i + 1, searchEntry)
                return
            }
            val branch = TreeItem(UiMetricsTree.SymbolItem(p, symbol.type))
            // Expanding a folder with exactly one child expands that child too, which cascades
            // down a chain such as a → b → c.
            branch.addEventHandler(TreeItem.branchExpandedEvent<UiMetricsTree.SymbolItem>()) {
                if (branch.children.size == 1) {
                    val fi = branch.children.firstOrNull()
                    fi?.isExpanded = true
                }
            }
            parent.children += branch
            branch(symbol, branch, parts, i + 1, searchEntry)
        }
    }

    /**
     * Class items sort before all other items, then by name with the case-sensitive
     * `String.compareTo`, applied recursively at every level.
     */
    private fun sortAll(item: TreeItem<UiMetricsTree.SymbolItem>) {
        if (item.children.isNullOrEmpty())
            return
        item.children.sortWith { o1, o2 ->
            val c1 = o1.value.type == SymbolType.CLASS
            val c2 = o2.value.type == SymbolType.CLASS
            if (c1 != c2) {
                if (c1) -1 else 1
            } else {
                o1.value.name.compareTo(o2.value.name)
            }
        }

        item.children.forEach {
            sortAll(it)
        }

    }

    /**
     * Needs both the method and its parent class, so it does nothing unless a method row was
     * selected.
     */
    internal fun generateReport(
        application: Application,
        timeRange: TimeRange,
        parameterPredicate: ParameterCondition
    ) {
        val parent = symbolParent ?: return
        val symbol = selectedSymbol ?: return
        service.pullMethodExecutionsGroup(
            application, timeRange,
            parent.id, symbol.id, parameterPredicate,
            MetricsViewGenerateReportClosure(application, symbol, parent, parameterPredicate, this)
        )
    }

    /**
     * Keys have no parent, so their graph is built and populated on the calling thread and then
     * pushed on the FX thread; methods are fetched from the service.
     */
    internal fun drawGraph(
        application: Application,
        timeRange: TimeRange,
        parameterPredicate: ParameterCondition?
    ) {
        val parent = symbolParent
        val symbol = selectedSymbol ?: return

        if (parent == null) {
            val uimg = KVGraphView(timeRange, symbol, application)
            uimg.populateData()
            Platform.runLater {
                pushView(uimg, "KV Graph")
            }
            return
        }

        service.pullMethodExecutions(
            application,
            timeRange,
            parent.id,
            symbol.id,
            parameterPredicate
        ) { _, result ->
            Platform.runLater {
                // An empty result shows a placeholder view, not an empty graph.
                if (result.isEmpty()) {
                    pushView(EmptyView("NO DATA FOUND"), "No data")
                    return@runLater
                }
                val ui = MethodGraphView(timeRange, symbol.humanReadable(), parent.name, result)
                pushView(ui, "Graph")
            }
        }
    }

    @FXML
    fun refreshTree() {
        // Clearing the search first keeps the rebuild from filtering class children, and emptying
        // the set lets the guard in `onShown` pass.
        Platform.runLater {
            searchField?.setEntry(null)
            busy.startBusy(rootPane, rootVBox)
            currentSymbols.clear()
            onShown()
        }
    }

    /**
     * Rebuilds each class's children from the pairs: cached class symbols have their children
     * cleared, and then every pair whose method is cached is added to its class. A pair whose
     * class is not cached is skipped.
     */
    internal fun refreshRelated(
        classes: List<ClassMethodId>,
        response: Set<ClassMethodId>
    ) {
        val classesInRelation = classes.mapNotNull {
            symbolsCache.getSymbol(SymbolType.CLASS, it.classId)
        }

        classesInRelation.forEach {
            it.children?.clear()
        }

        response.forEach {
            val clazz = symbolsCache.getSymbol(SymbolType.CLASS, it.classId)
            val symbol = symbolsCache.getSymbol(SymbolType.METHOD, it.methodId) ?: return@forEach
            clazz?.addChild(symbol)
        }

        synchronized(currentSymbols) {
            // The classes join `currentSymbols`, and the set drops any symbol already contained,
            // so they are not added twice.
            currentSymbols += classesInRelation
        }
        Platform.runLater { reloadSymbols() }
    }
}
