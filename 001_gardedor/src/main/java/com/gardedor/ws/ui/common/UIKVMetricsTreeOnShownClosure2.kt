/*
 * Runs on the JavaFX thread: appends the received symbols to the tree's currentSymbols, calls
 * reloadKVSymbols, then ends the busy state on the tree's root panes.
 */
package com.gardedor.ws.ui.common

import com.gardedor.api.fdbc.Symbol
import com.gardedor.ws.fdbc.database.ResponseResult
import javafx.application.Platform

class UIKVMetricsTreeOnShownClosure2(private val tree: UIKVMetricsTree) : (ResponseResult, List<Symbol>) -> Unit {
    override fun invoke(responseResult: ResponseResult, response: List<Symbol>) {
        Platform.runLater {
            tree.currentSymbols.addAll(response)
            tree.reloadKVSymbols()
            tree.busy.endBusy(tree.rootPane, tree.rootVBoxPane)
        }
    }
}
