package com.gardedor.ws.ui.common

import com.gardedor.api.fdbc.Symbol
import com.gardedor.api.fdbc.SymbolType
import com.gardedor.ws.databaseService
import com.gardedor.ws.ui.ViewController
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXDialogLayout
import com.jfoenix.controls.JFXSnackbar
import com.jfoenix.controls.JFXSnackbarLayout
import java.util.Stack
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.SelectionMode
import javafx.scene.control.TextField
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Duration

class UIKVMetricsTree(
    private val rootStackPane: StackPane,
    private val onDoubleClick: (String) -> Boolean = { false }
): ViewController("KVMetricsTree") {
    @FXML private lateinit var dialog: JFXDialog
    @FXML private lateinit var layout: JFXDialogLayout

    @FXML internal lateinit var rootVBoxPane: VBox
    @FXML internal lateinit var rootPane: StackPane

    @FXML private lateinit var tree: TreeView<String>
    @FXML private lateinit var closeButton: Button
    @FXML private lateinit var searchEntry: TextField

    internal val snackBar by lazy { JFXSnackbar(layout) }

    // Cached symbols for the tree; while empty, onShown queries the database, and refreshTree
    // clears the set to force a new query.
    internal val currentSymbols = mutableSetOf<Symbol>()

    // Hidden root of every built tree; fullName stops its upward walk here.
    private val rootItem = TreeItem("ROOT")

    internal val busy = UIBusy()

    override val root: Parent by fxml()

    override fun initialize() {
        dialog.transitionType = JFXDialog.DialogTransition.TOP

        layout.prefWidthProperty().bind(rootStackPane.widthProperty().multiply(0.7))
        layout.prefHeightProperty().bind(rootStackPane.heightProperty().multiply(0.8))

        tree.selectionModel.selectionMode = SelectionMode.SINGLE
        tree.isShowRoot = false
        // Only a double-click on a leaf reaches onDoubleClick; true closes the dialog, false shows
        // a one-second snackbar.
        tree.setOnMouseClicked { event ->
            if (2 == event.clickCount) {
                tree.selectionModel.selectedItem?.let {selected ->
                    if (selected.isLeaf) {
                        if(onDoubleClick(fullName(selected))) {
                            dialog.close()
                        } else {
                            displayMessageOnSnackBar("Element selected.")
                        }
                    }
                }
            }
        }
        searchEntry.textProperty().addListener { _, _, s1 ->
            rootItem.children.clear()
            if(!s1.isNullOrEmpty()) {
                currentSymbols.filter { it.name.contains(s1, true) }.forEach {
                    branch(rootItem, it.name.split('\u001f'), 0)
                }
            } else {
                currentSymbols.forEach {
                    branch(rootItem, it.name.split('\u001f'), 0)
                }
            }
            rootItem.children.forEach { it.isExpanded = true }
        }

        busy.startBusy(rootPane, rootVBoxPane)
        closeButton.setOnAction { dialog.close() }
    }

    private fun displayMessageOnSnackBar(message: String) {
        Platform.runLater {
            snackBar.fireEvent(
                JFXSnackbar.SnackbarEvent(
                    JFXSnackbarLayout(message, null, EventHandler {
                        snackBar.close()
                    }), Duration.seconds(1.0), null)
            )
        }
    }

    // Symbol names are paths whose segments are separated by '\u001f'.
    private fun branch(parent: TreeItem<String>, parts: List<String>, i: Int) {
        val p = parts[i]
        if (p.trim().isEmpty()) return
        // The last segment always becomes a new leaf without a duplicate check, so two equal names
        // give two leaves.
        if (i == parts.size - 1) {
            val leaf = TreeItem(p)
            parent.children.add(leaf)
            return
        }
        else {
            val existing = parent.children.filter { it.value == p }
            if (existing.isNotEmpty()) {
                branch(existing.first(), parts, i + 1)
            } else {
                val branch = TreeItem(p)
                parent.children.add(branch)
                branch(branch, parts, i + 1)
            }
        }
    }

    // Sorts each level's children, then recurses into every child.
    private fun sortAll(item: TreeItem<String>) {
        if (!item.children.isNullOrEmpty()) {
            item.children.sortWith(UIKVMetricsTreeSortAllClosure)
            item.children.forEach {
                sortAll(it)
            }
        }
    }

    override fun onShown() {
        synchronized(currentSymbols) {
            // Returns early once symbols are cached, so reopening the dialog does not query again.
            if (currentSymbols.isNotEmpty()) return
        }
        databaseService.pullSymbols(
            ".*",
            SymbolType.SYMBOL_KV,
            UIKVMetricsTreeOnShownClosure2(this)
        )
    }

    internal fun reloadKVSymbols() {
        rootItem.children.clear()
        currentSymbols.forEach {
            branch(rootItem, it.name.split('\u001f'), 0)
        }
        tree.root = rootItem
        sortAll(rootItem)
        rootItem.children.forEach {
            it.isExpanded = true
        }
    }

    private fun fullName(leaf: TreeItem<String>): String {
        val sb = StringBuilder()
        val stack = Stack<String>()
        var node = leaf
        while (node != rootItem) {
            stack.push(node.value)
            node = node.parent
        }
        var left = stack.size
        while (stack.isNotEmpty()) {
            sb.append(stack.pop())
            // left counts segments still to append, so no separator follows the last one.
            left--
            if (left > 0) sb.append('\u001f')
        }
        return sb.toString()
    }

    @FXML
    fun refreshTree() {
        Platform.runLater {
            busy.startBusy(rootPane, rootVBoxPane)
            // Clearing first makes onShown's empty check pass, so the symbols are fetched again.
            currentSymbols.clear()
            onShown()
        }
    }

    fun show() {
        Platform.runLater {
            dialog.show(rootStackPane)
            onShown()
        }
    }
}
