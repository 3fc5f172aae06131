/*
 * Shows a dialog that fetches KEY symbols from the service, splits each symbol's raw name into
 * path parts and builds a sorted tree of folders and leaves. onShown fetches only while
 * currentSymbols is empty; its callback runs on the FX thread, stores the symbols, rebuilds the
 * tree through reloadSymbols and ends the busy overlay started in initialize or refreshTree.
 * Double-clicking a leaf passes its symbol to onDoubleClick, whose result decides between closing
 * the dialog and showing a one-second snackbar. refreshTree empties the cache so the next onShown
 * fetches again.
 */
package com.gardedor.ws.ui.common

import com.gardedor.api.SymbolType
import com.gardedor.api.SymbolType.KEY
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.service
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.components.SearchField
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import com.jfoenix.controls.JFXSnackbar
import com.jfoenix.controls.JFXSnackbarLayout
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.SelectionMode
import javafx.scene.control.TreeCell
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Callback
import javafx.util.Duration

/**
 * With the default onDoubleClick, which returns false, a double-clicked leaf only shows the
 * snackbar and the dialog stays open.
 */
class UiMetricsTree(
    private val rootStackPane: StackPane,
    private val onDoubleClick: (Symbol) -> Boolean = { false }
) : View("KVMetricsTree") {

    // Value of each tree node; toString returns name. A null symbol marks an intermediate folder,
    // a non-null one a leaf.
    class SymbolItem(val name: String, val type: SymbolType = KEY, val symbol: Symbol? = null) {

        override fun toString(): String {
            return name
        }
    }

    @FXML
    private lateinit var dialog: JFXDialog

    @FXML
    internal
    lateinit var layout: JFXDialogLayout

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

    private val snackBar: JFXSnackbar by lazy(UiMetricsTreeSnackBarClosure2(this))

    // Cached symbols, locked on itself whenever read or changed in onShown and reloadSymbols;
    // while non-empty, onShown does not call the service.
    internal val currentSymbols = mutableSetOf<Symbol>()
    internal val rootItem = TreeItem(SymbolItem("ROOT"))

    private val busy = BusyView()
    private val searchField: SearchField by lazy { SearchField("Type to Filter", UiMetricsTreeSearchFieldClosure2x1(this)) }
    override val root: Parent by fxml()

    override fun initialize() {

        dialog.transitionType = JFXDialog.DialogTransition.CENTER

        //-----------------------------------------------------------------------------------------
        // RESPONSIVENESS
        //-----------------------------------------------------------------------------------------
        layout.prefWidthProperty().bind(rootStackPane.widthProperty().multiply(+0.70))
        // The dialog follows the host pane's size, e.g. a 1000x800 pane gives a 700x720 layout.
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().multiply(+0.90))

        //-----------------------------------------------------------------------------------------
        // SEARCH FIELD
        //-----------------------------------------------------------------------------------------
        uiSearchBox.children.add(0, searchField.root)
        HBox.setHgrow(searchField.root, Priority.ALWAYS)
        tree.selectionModel.selectionMode = SelectionMode.SINGLE
        tree.isShowRoot = false
        tree.setOnMouseClicked {
            if (it.clickCount == 2) {
                val item = tree.selectionModel.selectedItem ?: return@setOnMouseClicked
                val sym = item.value.symbol
                // Folders have no symbol, so only a leaf that carries one reaches the callback.
                if (item.isLeaf && sym != null) {
                    if (onDoubleClick(sym)) {
                        dialog.close()
                    } else {
                        // Raw KEY names use U+001F as separator; it is replaced with '/' for
                        // display.
                        displayMessageOnSnackBar("Element added: " + sym.name.replace(31.toChar(), '/'))
                    }
                }
            }
        }

        tree.cellFactory = Callback { object : TreeCell<SymbolItem>() {
            override fun updateItem(item: SymbolItem?, empty: Boolean) {
                super.updateItem(item, empty)
                // Cells are reused, so text, graphic and style are reset first, or an empty cell
                // would keep the previous item's content.
                graphic = null
                text = null
                style = "-fx-text-fill: #979797"
                if (item == null) return
                text = item.name
                // Folders get the folder icon; KEY leaves get black text and the K icon; leaves of
                // other types keep the grey text and no icon.
                if (item.symbol == null) {
                    graphic = makeIcon("/img/streamline-icon-folder@48x48.png", 20)
                    return
                } else if (item.type == KEY) {
                    style = "-fx-text-fill: black"
                    graphic = makeIcon("/img/K.png", 20)
                    return
                }
            }
        } }
        busy.startBusy(rootPane, rootVBoxPane)
        closeButton.setOnAction {
            dialog.close()
        }
    }

    private fun displayMessageOnSnackBar(message: String) = Platform.runLater {
        snackBar.fireEvent(
            JFXSnackbar.SnackbarEvent(
                JFXSnackbarLayout(message, null) {
                    snackBar.close()
                },
                Duration.seconds(1.0), null
            )
        )
    }

    // Inserts path parts from index i downward. A blank part at any depth stops the whole
    // insertion. The last part always adds a new leaf, even beside an equal name, while earlier
    // parts reuse the first child with that name. E.g. "a/b/c" then "a/d" gives folder a holding
    // folder b (with leaf c) and leaf d.
    private fun branch(s: Symbol, t: TreeItem<SymbolItem>, split: List<String>, i: Int) {
        val sp = split[i]
        if (sp.trim().isEmpty()) return
        if (i == split.size - 1) {
            var ti = TreeItem(SymbolItem(sp, s.type, s))
            t.children.add(ti)
            return
        }
        val tis = t.children.filter { it.value.name == sp }
        if (tis.isNotEmpty()) {
            branch(s, tis[0], split, i + 1)
        } else {
            val ti = TreeItem(SymbolItem(sp, s.type, null))
            // Expanding a folder with exactly one child expands that child too, which fires its
            // own handler, so chains of single folders open in one click.
            ti.addEventHandler(TreeItem.branchExpandedEvent<SymbolItem>(), {
                if (ti.children.size == 1) {
                    ti.children.firstOrNull()?.isExpanded = true
                }
            })
            t.children.add(ti)
            branch(s, ti, split, i + 1)
        }
    }

    // Sorts children by name in plain string order, recursively at every depth.
    private fun  sortAll(t: TreeItem<SymbolItem>) {
        if (t.children.isNullOrEmpty()) return
        t.children.sortBy { it.value.name }
        t.children.forEach {
            sortAll(it)
        }
    }

    override fun onShown()  {
        synchronized(currentSymbols) {
            // Returning here keeps an already loaded tree and skips the service call.
            if (currentSymbols.isNotEmpty()) return
        }
        service.pullSymbols(KEY) { t, u ->
            Platform.runLater {
                synchronized(currentSymbols) {
                    currentSymbols.addAll(u)
                }
                reloadSymbols()
                busy.endBusy(rootPane, rootVBoxPane)
            }
        }
    }

    internal fun decomposeSymbol(symbol: Symbol) {
        // KEY names separate their path parts with U+001F, other names with '/'
        var split = if (symbol.type == KEY) symbol.rawName.split(31.toChar()) else symbol.rawName.split("/")
        // Uses rawName, not name, so the separator in the raw text drives the split.
        branch(symbol, rootItem, split, 0)
    }

    private fun reloadSymbols() {
        // Clearing first keeps repeated loads from doubling nodes.
        rootItem.children.clear()
        synchronized(currentSymbols) {
            currentSymbols.forEach {
                decomposeSymbol(it)
            }
        }
        tree.root = rootItem
        sortAll(rootItem)
        // Only first-level folders open at load; deeper ones stay collapsed.
        rootItem.children.forEach {
            it.isExpanded = true
        }
    }

    @FXML
    fun refreshTree() {
        Platform.runLater {
            searchField.setEntry(null)
            busy.startBusy(rootPane, rootVBoxPane)
            // Emptying the cache before onShown is what makes it fetch again rather than return
            // early.
            currentSymbols.clear()
            onShown()
        }
    }

    fun show() {
        Platform.runLater {
            // onShown runs before the dialog appears, so loading starts as it opens; both happen
            // on the FX thread.
            onShown()
            dialog.show(rootStackPane)
        }
    }
}
