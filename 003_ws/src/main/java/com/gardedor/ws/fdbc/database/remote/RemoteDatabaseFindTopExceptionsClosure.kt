package com.gardedor.ws.fdbc.database.remote

import com.gardedor.api.fdbc.Symbol
import com.gardedor.api.fdbc.SymbolType
import com.gardedor.fdbc.SymbolImpl
import com.gardedor.ws.fdbc.database.ResponseResult

/**
 * Resolves the exception classes of the top exceptions to their symbols, then answers
 * the callback with, per agent, exception class symbol -> [root occurrences, total occurrences].
 */
internal class RemoteDatabaseFindTopExceptionsClosure(
    private val database: RemoteDatabase,
    private val callback: CAS<Map<Long, Map<Symbol, Array<Long>>>>
) : (Map<Long, Map<Long, Array<Long>>>?, ResponseResult?) -> Unit {

    override fun invoke(exceptions: Map<Long, Map<Long, Array<Long>>>?, result: ResponseResult?) {
        if (exceptions == null) {
            callback(null, result)
            return
        }

        val ids = exceptions.values.flatMap { it.keys }.toSet()
        database.findSymbols(SymbolType.SYMBOL_CLASS, ids) { _, _ ->
            val out = exceptions.mapValues { (_, counts) ->
                counts.entries.associate { (eid, occurrences) ->
                    val symbol: Symbol = database.symbolsCache.getSymbol(SymbolType.SYMBOL_CLASS, eid) ?: SymbolImpl(eid, SymbolType.SYMBOL_CLASS)
                    symbol to occurrences
                }
            }
            callback(out, result)
        }
    }
}
