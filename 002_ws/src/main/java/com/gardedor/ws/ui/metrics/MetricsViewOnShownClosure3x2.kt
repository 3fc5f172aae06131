/*
 * Callback for a symbols response that ignores the result and the symbols and has the view refresh
 * related entries from the captured class lists.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.server.ClassMethodId

internal class MetricsViewOnShownClosure3x2(
    private val classes: List<ClassMethodId>,
    private val response: Set<ClassMethodId>,
    private val view: MetricsView
) : (ResponseResult, List<Symbol>) -> Unit {
    override fun invoke(symbolsResult: ResponseResult, symbols: List<Symbol>) {
        view.refreshRelated(classes, response)
    }
}
