/*
 * Runs an explorer search. It reads the time range, agent pattern and optional parameter key and
 * value from the explorer's controls. It builds a paging result whose page fetcher pulls root
 * calls for the matching agents from the database service. That result is wrapped in a UIRootCalls
 * view, the first results are requested, a follow-up is queued on the JavaFX thread, and the view
 * is stored as the explorer's current result.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.databaseService
import com.gardedor.ws.fdbc.database.QueryString
import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.fdbc.database.remote.AgentQuery
import com.gardedor.ws.model.PagingResult
import com.gardedor.ws.model.RootCallWrapper
import com.gardedor.ws.model.findAgentsByPattern
import com.gardedor.ws.ui.calls.UIRootCalls
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.event.Event
import javafx.event.EventHandler

class UIExplorerInitializeClosure3<T : Event>(internal val explorer: UIExplorer) : EventHandler<ActionEvent> {
    override fun handle(event: ActionEvent) {
        val tw = explorer.timeBar.timeRange
        val pat = explorer.agentsPattern.editor.text
        // Null or whitespace-only text becomes an empty string, so both the key and the value
        // count as absent.
        val pk = explorer.pkey.text?.trim() ?: ""
        val pv = explorer.pval.text?.trim() ?: ""
        var paramVal: QueryString? = null
        val paramKey = if (pk.isNotEmpty()) pk else null
        if (pv.isNotEmpty()) {
            // The value is typed with the parameter type currently selected in the explorer.
            paramVal = QueryString(pv, explorer.currentPType.get())
        }

        // Deep search only applies when a parameter key or value was given
        val ds = !explorer.deepSearch.isDisabled && explorer.deepSearch.isSelected && (paramVal != null || paramKey != null)

        val pag = PagingResult(
            findAgentsByPattern(pat).map { s -> AgentQuery(s.id, tw) },
            UIExplorerInitializePagingClosure3x1,
            UIExplorerInitializePagingClosure3x2
        ) { agnq: List<AgentQuery>, cb: (ResponseResult, Map<Long, List<RootCallWrapper>>) -> Unit ->
            databaseService.pullRootCalls(agnq, paramKey, paramVal, deepSearch = ds, callback = UIExplorerInitializePagingClosure3x3x1(cb))
        }

        // The trailing lambda puts the explorer back to showing only the search box and clears its
        // current result.
        val cres = UIRootCalls(pag, pat) {
            explorer.rootVBox.children.clear()
            explorer.rootVBox.children.add(explorer.searchBox)
            explorer.currentResult = null
        }

        cres.moreResults()

        Platform.runLater(UIExplorerInitializeClosure3x1(this, cres))
        explorer.currentResult = cres
    }
}
