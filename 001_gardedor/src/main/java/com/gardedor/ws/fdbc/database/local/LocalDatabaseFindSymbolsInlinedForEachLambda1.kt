/*
 * Keeps each found Symbol whose id appears in symbolsId, adding it to both the result list and the
 * database's symbols cache, and returns false for every symbol.
 */
package com.gardedor.ws.fdbc.database.local

import com.gardedor.api.fdbc.FindEvent
import com.gardedor.api.fdbc.Symbol

internal class LocalDatabaseFindSymbolsInlinedForEachLambda1(private val symbolsId: List<Any?>,
                       private val database: LocalDatabase,
                       private val result: MutableList<Symbol>) : FindEvent<Symbol> {
    override fun onFound(symbol: Symbol): Boolean {
        if (symbolsId.contains(symbol.id)) {
            result.add(symbol)
            database.symbolsCache.addSymbol(symbol)
        }
        return false
    }
}
