package com.gardedor.ws.ui

import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.model.RootCallWrapper

// Groups the root calls by agent id before passing them on
class UIExplorerInitializePagingClosure3x3x1(private val onQueryResponse: (ResponseResult, Map<Long, List<RootCallWrapper>>) -> Unit) : (ResponseResult, List<RootCallWrapper>) -> Unit {

    override fun invoke(responseResult: ResponseResult, list: List<RootCallWrapper>) {
        // Map keyed by agentId.id; each agent's calls keep list order, and an empty list gives an
        // empty map.
        val m = list.groupBy { it.agentId.id }
        onQueryResponse(responseResult, m)
    }
}
