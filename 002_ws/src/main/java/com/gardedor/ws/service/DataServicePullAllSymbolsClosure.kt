package com.gardedor.ws.service

import com.gardedor.ws.server.ServerConnectionApi

// Fills the symbols cache with every symbol the Manager knows
internal object DataServicePullAllSymbolsClosure : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.findSymbols(null) { symbols, _ ->
            symbols?.forEach { symbolsCache.addSymbol(it) }
        }
    }
}
