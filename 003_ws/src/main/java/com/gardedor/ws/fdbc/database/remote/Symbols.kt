package com.gardedor.ws.fdbc.database.remote

import com.gardedor.api.fdbc.Symbol
import com.gardedor.api.fdbc.SymbolType
import com.gardedor.core.protocol.DatabaseQueryId
import com.gardedor.core.protocol.net.MessageType
import com.gardedor.fdbc.SymbolImpl
import com.gardedor.ws.fdbc.comm.Link
import com.gardedor.ws.fdbc.database.SymbolsCache
import com.gardedor.ws.service.fine

import java.nio.ByteBuffer

// SYMBOLS query kinds
private const val SYMBOLS_BY_PATTERN: Byte = 1
private const val SYMBOLS_BY_ID: Byte = 2

/**
 * Finds the symbols of the type whose name matches the pattern.
 * Query: kind, symbol type, pattern size and pattern.
 */
fun findSymbols(link: Link, cache: SymbolsCache, type: SymbolType, symbolsPattern: String, callback: CAS<List<Symbol>>) {
    require(symbolsPattern.isNotEmpty())

    val bPattern = symbolsPattern.toByteArray(Charsets.UTF_8)
    val requestId = generateDatabaseRequestId()
    val request = MessageType.DATABASE_QUERY.query(DatabaseQueryId.SYMBOLS.id, requestId, 1 + 1 + 2 + bPattern.size).apply {
        put(SYMBOLS_BY_PATTERN)
        put(type.id.toByte())
        putShort(bPattern.size.toShort())
        put(bPattern)
    }

    link.service(request, requestId, callback) { data: ByteBuffer -> readSymbols(cache, data) }
}

/**
 * Finds the symbols of the type by their ids.
 */
fun findSymbols(link: Link, cache: SymbolsCache, type: SymbolType, symbolsId: Set<Long>, callback: CAS<List<Symbol>>) {
    findSymbols(link, cache, symbolsId.map { SymbolImpl(it, type) }.toSet(), callback)
}

/**
 * Finds the symbols by their type and id.
 * Query: kind, symbols count, then per symbol its type and id.
 */
fun findSymbols(link: Link, cache: SymbolsCache, symbols: Set<Symbol>, callback: CAS<List<Symbol>>) {
    require(symbols.isNotEmpty())

    val requestId = generateDatabaseRequestId()
    val request = MessageType.DATABASE_QUERY.query(DatabaseQueryId.SYMBOLS.id, requestId, 1 + 4 + symbols.size * 5).apply {
        put(SYMBOLS_BY_ID)
        putInt(symbols.size)
        for (s in symbols) {
            put(s.type.id.toByte())
            putInt(s.id.toInt())
        }
    }

    link.service(request, requestId, callback) { data: ByteBuffer -> readSymbols(cache, data) }
}

// Response: per symbol its type, id, name size and name; the symbols found join the cache
private fun readSymbols(cache: SymbolsCache, data: ByteBuffer): List<Symbol> {
    val symbols = mutableListOf<Symbol>()
    while (data.hasRemaining()) {
        val typeId = data.get().toInt()
        val type = SymbolType.values().first { it.id == typeId }
        val symbol = SymbolImpl(data, type)
        cache.addSymbol(symbol)
        symbols.add(symbol)
    }
    fine("${symbols.size} symbols received.")
    return symbols
}
