/*
 * Caches symbols in a separate concurrent map for each symbol type, keyed by id. Every lookup is
 * counted, and so is every hit, so that misses can be reported.
 */
package com.gardedor.ws.fdbc.database

import com.gardedor.api.fdbc.Symbol
import com.gardedor.api.fdbc.SymbolType
import com.gardedor.ws.service.fine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class SymbolsCache {
    private val cacheQuery = AtomicLong(0)
    private val cacheHit = AtomicLong(0)
    private val cache = mapOf(
            Pair(SymbolType.SYMBOL_THREAD, ConcurrentHashMap<Long, Symbol>()),
            Pair(SymbolType.SYMBOL_CLASS, ConcurrentHashMap<Long, Symbol>()),
            Pair(SymbolType.SYMBOL_METHOD, ConcurrentHashMap<Long, Symbol>()),
            Pair(SymbolType.SYMBOL_KV, ConcurrentHashMap<Long, Symbol>())
    )

    /**
     * A type that has no map is counted as a miss.
     */
    fun getSymbol(type: SymbolType, id: Long):Symbol? {
        cacheQuery.incrementAndGet()
        return cache.get(type)?.let { it[id]?.let {
            cacheHit.incrementAndGet()
            return it
        }}
    }

    fun addSymbol(s:Symbol) {
        // Symbols of types that have no map are dropped, and an existing id is overwritten.
        cache.get(s.type)?.let { it[s.id] = s }
    }

    fun clear() =
        cache.values.forEach { it.clear() }

    fun forEachSymbol(block: (Symbol) -> Unit) =
            cache.values.forEach { it.forEach { block(it.value) } }

    fun printCacheStats() =
            fine("Cache stats: SIZE=${cache.values.sumBy { it.size }} HITS=${cacheHit.get()} MISSES=${cacheQuery.get() - cacheHit.get()}")
}
