/*
 * Builds a dialog that shows symbols from the service as a sorted, collapsible tree, with each
 * symbol's raw name split into path segments. onShown fetches KEY symbols once and caches them in
 * currentSymbols. It then rebuilds the tree on the FX thread through reloadSymbols, which runs
 * decomposeSymbol and branch for each symbol and then sortAll. Double-clicking a leaf passes its
 * Symbol to onDoubleClick: a true result closes the dialog, and a false result shows a snackbar.
 * refreshTree empties the cache so that the next load fetches again.
 */
package com.gardedor.ws.ui.common

import com.gardedor.api.SymbolType
import com.gardedor.ws.service
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.SearchField
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import com.jfoenix.controls.JFXSnackbar
import com.jfoenix.controls.JFXSnackbarLayout
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.SelectionMode
import javafx.scene.control.TreeCell
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.Parent
import javafx.util.Duration

class UiMetricsTree(
        private val rootStackPane: StackPane,
        private val onDoubleClick: (Symbol) -> Boolean = UiMetricsTreeClosure
) : View("KVMetricsTree") {
    /**
     * Tree node value: a null symbol marks a folder node built from a name segment, and a non-null
     * symbol marks a leaf; toString returns the segment name.
     */
    class SymbolItem(
            val name: String,
            val type: SymbolType = SymbolType.KEY,
            val symbol: Symbol? = null
    ) {
        override fun toString(): String {
            return name
        }
    }

    @FXML
    private lateinit var dialog: JFXDialog
    @FXML
    internal lateinit var layout: JFXDialogLayout
    @FXML
    private lateinit var rootVBoxPane: VBox
    @FXML
    private lateinit var rootPane: StackPane
    @FXML
    private lateinit var tree: TreeView<SymbolItem>
    @FXML
    private lateinit var closeButton: Button

    @FXML
    private lateinit var uiSearchBox: HBox
    private val snackBar: JFXSnackbar by lazy {
        UiMetricsTreeSnackBarClosure2(this)()
    }

    /**
     * Cache of fetched symbols; while it is non-empty, onShown skips the fetch.
     */
    internal val currentSymbols = mutableSetOf<Symbol>()
    /**
     * Hidden root (isShowRoot is false), so its children appear as the top level.
     */
    internal val rootItem = TreeItem(SymbolItem("ROOT"))

    private val busy = BusyView()

    private val searchField: SearchField by lazy {
        SearchField("Type to Filter", UiMetricsTreeSearchFieldClosure2x1(this))
    }

    override val root: Parent by fxml()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.CENTER

        // The bindings keep the layout at 70% of the host pane's width and 90% of its height as
        // the pane resizes.
        layout.prefWidthProperty().bind(rootStackPane.widthProperty().multiply(0.7))
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().multiply(0.9))

        // Inserted at index 0 so the search field comes before the box's other children and takes
        // the spare width.
        uiSearchBox.children.add(0, searchField.root)
        HBox.setHgrow(searchField.root, Priority.ALWAYS)

        tree.selectionModel.selectionMode = SelectionMode.SINGLE
        tree.isShowRoot = false
        tree.setOnMouseClicked {
            if (it.clickCount != 2) return@setOnMouseClicked

            val selected = tree.selectionModel.selectedItem ?: return@setOnMouseClicked
            val symbol = selected.value.symbol
            if (selected.isLeaf && symbol != null) {
                if (onDoubleClick(symbol)) {
                    dialog.close()
                } else {
                    displayMessageOnSnackBar("Element added: ${symbol.name.replace('\u001F', '/')}")
                }
            }
        }
        tree.setCellFactory {
            object : TreeCell<SymbolItem>() {
                override fun updateItem(item: SymbolItem?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Cells are reused, so graphic, text and style are reset on every update;
                    // folders get the folder icon in grey, KEY leaves get black text with the K
                    // icon, and other leaves stay grey with no icon.
                    graphic = null
                    text = null

                    style = "-fx-text-fill: #979797"
                    if (item != null) {
                        text = item.name

                        if (item.symbol == null) {
                            graphic = "/img/streamline-icon-folder@48x48.png".makeIcon(20)
                        } else {
                            if (item.type == SymbolType.KEY) {
                                style = "-fx-text-fill: black"
                                graphic = "/img/K.png".makeIcon(20)
                            }
                        }
                    }
                }
            }
        }

        // The overlay stays up until onShown's fetch callback calls endBusy.
        busy.startBusy(rootPane, rootVBoxPane)

        closeButton.setOnAction {
            dialog.close()
        }
    }

    private fun displayMessageOnSnackBar(message: String) {
        Platform.runLater {
            snackBar.fireEvent(
                    JFXSnackbar.SnackbarEvent(JFXSnackbarLayout(message, null) {
                        snackBar.close()
                    }, Duration.seconds(1.0), null)
            )
        }
    }

    /**
     * Inserts parts[i..] under parent recursively; a blank segment drops the rest, and the last
     * segment always adds a new leaf, even if one with that name exists. For example, a non-KEY
     * "a/b" gives parts [a, b], which creates or reuses folder a and adds leaf b.
     */
    private fun branch(symbol: Symbol, parent: TreeItem<SymbolItem>, parts: List<String>, i: Int) {
        val p = parts[i]

        if (p.trim().isEmpty()) return

        if (i == parts.size - 1) {
            // last element... just a leaf
            val leaf = TreeItem(SymbolItem(p, symbol.type, symbol))
            parent.children.add(leaf)
            return
        }

        val matches = parent.children.filter { it.value.name == p }
        if (matches.isNotEmpty()) {
            branch(symbol, matches.first(), parts, i + 1)
        } else {
            val branch = TreeItem(SymbolItem(p, symbol.type))
            // Expanding a folder with exactly one child also expands that child, so single-child
            // chains open in a cascade.
            branch.addEventHandler(TreeItem.branchExpandedEvent<SymbolItem>()) { _ ->
                if (branch.children.size == 1) {
                    branch.children.firstOrNull()?.isExpanded = true
                }
            }
            parent.children.add(branch)
            branch(symbol, branch, parts, i + 1)
        }
    }

    /**
     * Sorts children by case-sensitive String.compareTo at every level, depth-first.
     */
    private fun sortAll(item: TreeItem<SymbolItem>) {
        if (item.children?.isNotEmpty() == true) {
            item.children.sortWith(comparator = Comparator { o1, o2 ->
                o1.value.name.compareTo(o2.value.name)
            })
            item.children.forEach {
                sortAll(it)
            }
        }
    }

    /**
     * The early return means that reopening the dialog reuses the cache; the callback is posted
     * with runLater because it changes the tree.
     */
    override fun onShown() {
        synchronized(currentSymbols) {
            if (currentSymbols.isNotEmpty()) return
        }

        service.pullSymbols(SymbolType.KEY) { responseResult, response: List<Symbol> ->
            Platform.runLater {
                synchronized(currentSymbols) {
                    currentSymbols.addAll(response)
                }

                reloadSymbols()

                busy.endBusy(rootPane, rootVBoxPane)
            }
        }
    }

    internal fun decomposeSymbol(symbol: Symbol) {
        val parts = if (symbol.type == SymbolType.KEY) {
            symbol.rawName.split(Regex("\\u001F"))
        } else {
            symbol.rawName.split(Regex("/"))
        }
        branch(symbol, rootItem, parts, 0)
    }

    /**
     * Rebuilds the whole tree from the cache and then expands only the top-level folders.
     */
    private fun reloadSymbols() {
        rootItem.children.clear()
        synchronized(currentSymbols) {
            currentSymbols.forEach {
                decomposeSymbol(it)
            }
        }

        tree.root = rootItem
        sortAll(rootItem)
        rootItem.children.forEach {
            it.isExpanded = true
        }
    }

    @FXML
    fun refreshTree() {
        // Clears the filter, shows the busy overlay and empties the cache so that onShown fetches
        // again.
        Platform.runLater {
            searchField.entry = null

            busy.startBusy(rootPane, rootVBoxPane)

            currentSymbols.clear()

            onShown()
        }
    }

    fun show() {
        // onShown runs before the dialog opens, so only the first show, or a show after
        // refreshTree, fetches from the service.
        Platform.runLater {
            onShown()
            dialog.show(rootStackPane)
        }
    }
}
