package com.gardedor.ws.service

import com.gardedor.api.SymbolType
import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.server.ServerConnectionApi

// Symbols of one type; they are kept in the symbols cache too
internal class DataServicePullSymbolsClosure(
    private val symbolType: SymbolType,
    private val callback: (ResponseResult, List<Symbol>) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.findSymbols(symbolType) { symbols, r ->
            symbols?.forEach { symbolsCache.addSymbol(it) }
            callback(r ?: ResponseResult.ERROR, symbols ?: emptyList())
        }
    }
}
