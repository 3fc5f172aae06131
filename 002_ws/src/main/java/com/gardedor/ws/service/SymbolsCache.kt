package com.gardedor.ws.service

import com.gardedor.api.SymbolType
import com.gardedor.ws.model.Symbol
import java.util.concurrent.ConcurrentHashMap

// Symbols received from the Manager, by type and id
class SymbolsCache {
    private val cache = SymbolType.values().associateWith { ConcurrentHashMap<Symbol.Id, Symbol>() }

    fun getSymbol(type: SymbolType, id: Symbol.Id): Symbol? = cache[type]?.get(id)

    fun addSymbol(s: Symbol) {
        cache[s.type]?.put(s.id, s)
    }
}

val symbolsCache = SymbolsCache()

@JvmName("symbolsCacheInstance")
fun getSymbolsCache() = symbolsCache
