/*
 * Declares an abstract database that answers queries about recorded calls, symbols, exceptions and
 * agents through callbacks taking a nullable result and a nullable ResponseResult, leaving each
 * query to subclasses. The base class supplies one symbolsCache per instance, an address that
 * defaults to loopback with port 0, and helpers that fill in missing names on calls and root calls
 * from that cache. Those helpers replace unresolved class, method, exception-class and thread
 * names in place. Ids the cache cannot resolve go into a caller-supplied set, whose type matches
 * the parameter of findSymbols(Set<Symbol>).
 */
package com.gardedor.ws.fdbc.database

import com.gardedor.api.fdbc.DurationRange
import com.gardedor.api.fdbc.Symbol
import com.gardedor.api.fdbc.SymbolType
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.common.Version
import com.gardedor.fdbc.SymbolImpl
import com.gardedor.ws.fdbc.Agent
import com.gardedor.ws.fdbc.FDBCConnectionException
import com.gardedor.ws.fdbc.database.remote.AgentQuery
import com.gardedor.ws.misc.string

import java.net.Inet4Address
import java.net.InetSocketAddress

/**
 * Base database object
 */
abstract class Database {
    /**
     * One cache per database, shared by every symbol helper below; the helpers here only read from
     * it.
     */
    val symbolsCache = SymbolsCache()
    /**
     * Subclasses may override this; unless they do, databaseId reports the loopback address with
     * port 0.
     */
    open val address = InetSocketAddress(Inet4Address.getLoopbackAddress(), 0)

    /**
     * The id is derived purely from address, so two databases at the same address report the same
     * id.
     */
    fun databaseId(): String = address.string()

    abstract fun findSymbols(type: SymbolType, symbolsPattern: String,
                             callback: (List<Symbol>?, ResponseResult?) -> Unit)

    abstract fun findSymbols(type: SymbolType, symbolsId: Set<Long>,
                             callback: (List<Symbol>?, ResponseResult?) -> Unit)

    abstract fun findSymbols(symbols: Set<Symbol>,
                             callback: (List<Symbol>?, ResponseResult?) -> Unit)

    abstract fun findRootCalls(options: QueryOptions, agents: List<AgentQuery>,
                               callback: (List<RootCall>?, ResponseResult?) -> Unit)

    abstract fun generateCallsGrid(sectionsCnt: Int, agents: Set<Long>,
                                   timeRange: TimeRange,
                                   durWidthMillis: Int,
                                   callback: (Map<Long, List<GridSection>>?, ResponseResult?) -> Unit)

    /**
     * Besides reporting through the callback, an implementation may throw FDBCConnectionException
     * directly, so callers must handle both paths.
     */
    @Throws(FDBCConnectionException::class)
    abstract fun getRootCallExecutionStack(rc: RootCall, callback: (Any?, ResponseResult?) -> Unit)

    abstract fun getRootCallExtensions(scall: RootCall,
                                       callback: (Any?, ResponseResult?) -> Unit)

    /**
     * As with getRootCallExecutionStack, a connection failure may surface as a thrown
     * FDBCConnectionException.
     */
    @Throws(FDBCConnectionException::class)
    abstract fun findTopExceptions(agents: Set<Long>,
                                   timeRange: TimeRange,
                                   durationRange: DurationRange,
                                   origins: Boolean,
                                   callback: (Map<Long, Map<Symbol, Array<Long>>>?, ResponseResult?) -> Unit)
    abstract fun findExceptionOccurrences(agentId: Long, exceptionId: Int, range: TimeRange, durRange: DurationRange, isOrigin: Boolean,
                                          callback: (List<AbstractInvocation>?, ResponseResult?) -> Unit)
    abstract fun findKVMetrics(timeRange: TimeRange, agents: Set<Long>, keyName: String, callback: (List<Invocation>?, ResponseResult?) -> Unit)

    abstract fun generateFlameGraphs(agents: Set<Long>, timeRange: TimeRange,
                                     durationRange: DurationRange,
                                     callback: (Map<Long, FlameNode>?, ResponseResult?) -> Unit)

    abstract fun generateIndex(agents: Set<Long>, timeRange: TimeRange, sectionsCnt: Int,
                               callback: (List<GridSection>?, ResponseResult?) -> Unit)

    abstract val version: Version
    abstract val storedDataTimeRange: TimeRange

    /**
     * Reads the agents.
     */
    abstract fun readAgents(): List<Agent>

    abstract fun close()

    /**
     * Mutates c in place. Class and method symbols count as unresolved when their name is null;
     * the exception class counts only when an exception was thrown and its name is the literal
     * "none". A cache hit replaces the value, and a miss adds a SymbolImpl carrying just the id
     * and type to missing. With missing null, misses are dropped and c keeps its unresolved
     * values.
     */
    fun checkMissingSymbolsInCall(c: Call, missing: MutableSet<Symbol>? = null) {
        if (c.classSymbol.name == null) {
            val symbol = symbolsCache.getSymbol(SymbolType.SYMBOL_CLASS, c.classId)
            if (symbol != null) c.classSymbol = symbol
            else missing?.add(SymbolImpl(c.classId, SymbolType.SYMBOL_CLASS))
        }
        if (c.methodSymbol.name == null) {
            val symbol = symbolsCache.getSymbol(SymbolType.SYMBOL_METHOD, c.methodId)
            if (symbol != null) c.methodSymbol = symbol
            else missing?.add(SymbolImpl(c.methodId, SymbolType.SYMBOL_METHOD))
        }
        // Exception classes are looked up under SYMBOL_CLASS, so they share ids with ordinary
        // classes.
        if (c.isExceptionThrown && c.exceptionClassName == "none") {
            val symbol = symbolsCache.getSymbol(SymbolType.SYMBOL_CLASS, c.exceptionClassId)
            if (symbol != null) c.exceptionClassName = symbol.name
            else missing?.add(SymbolImpl(c.exceptionClassId, SymbolType.SYMBOL_CLASS))
        }
    }

    /**
     * A symbol that already has a name is returned as is; otherwise the cached one is returned, or
     * null when the cache lacks that type and id.
     */
    fun getSymbol(s: Symbol): Symbol? {
        if (s.name == null) return symbolsCache.getSymbol(s.type, s.id)
        else return s
    }

    /**
     * The Int id is widened to Long for the cache key, e.g. 7 looks up 7L.
     */
    fun getSymbol(id: Int, t: SymbolType): Symbol? {
        return symbolsCache.getSymbol(t, id.toLong())
    }


    /**
     * Checks only the root call itself, not its invokees. The thread counts as unresolved when it
     * is the literal "unknown", and unresolved thread ids are added to missing like the class and
     * method ids.
     */
    fun collectMissingSymbols(rc: RootCall, missing: MutableSet<Symbol>) {
        checkMissingSymbolsInCall(rc, missing)
        if (rc.thread == "unknown") {
            // Cache keys are Long, so the thread id is widened before lookup.
            val symbol = symbolsCache.getSymbol(SymbolType.SYMBOL_THREAD, rc.threadId.toLong())
            if (symbol != null) rc.thread = symbol.name
            else missing.add(SymbolImpl(rc.threadId.toLong(), SymbolType.SYMBOL_THREAD))
        }
    }

    /**
     * validateDatabaseStorage, checks that a database is stored in a valid location
     */
    abstract fun validateDatabaseStorage(storagePath: String)

    /**
     * switchPushData, switches on or off the agents pushing data to the database
     */
    abstract fun switchPushData(enable: Boolean, callback: (Boolean?, ResponseResult?) -> Unit)

}
