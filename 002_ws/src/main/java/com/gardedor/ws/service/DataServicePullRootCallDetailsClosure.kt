package com.gardedor.ws.service

import com.gardedor.api.SymbolType
import com.gardedor.ws.model.EntryPoint
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.server.ServerConnectionApi

// Reads the execution stack of an entry point, then the class and method symbols its calls name that are not cached yet
internal class DataServicePullRootCallDetailsClosure(
    private val rc: EntryPoint,
    private val callback: () -> Unit,
    private val dataService: DataService
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.getEntryPointExecutionStack(rc) { _, _ ->
            val missing = mutableSetOf<Symbol.Id>()
            for (c in rc.allInvokees) {
                if (symbolsCache.getSymbol(SymbolType.CLASS, c.cid) == null) missing.add(c.cid)
                if (symbolsCache.getSymbol(SymbolType.METHOD, c.mid) == null) missing.add(c.mid)
            }
            if (missing.isEmpty()) {
                callback()
            } else {
                dataService.pullSymbols(missing) { _, _ ->
                    rc.allInvokees.forEach { it.completeSymbols() }
                    callback()
                }
            }
        }
    }
}
