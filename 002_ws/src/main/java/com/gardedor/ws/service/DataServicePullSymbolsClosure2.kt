package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.server.ServerConnectionApi

// Symbols by id (all of them without ids); they are kept in the symbols cache too
internal class DataServicePullSymbolsClosure2(
    private val symbolsId: Set<Symbol.Id>?,
    private val callback: (ResponseResult, List<Symbol>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.findSymbols(symbolsId) { symbols, r ->
            symbols?.forEach { symbolsCache.addSymbol(it) }
            callback(r ?: ResponseResult.ERROR, symbols ?: emptyList())
        }
    }
}
