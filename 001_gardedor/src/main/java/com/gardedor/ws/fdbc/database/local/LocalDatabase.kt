/*
 * Serves queries from a local storage file named "storage.db" inside the given directory,
 * answering each request synchronously through the supplied callback with a ResponseResult.
 * Construction resolves the file path and opens the agents, key-value and calls storages plus two
 * query handlers on it, all sharing that one path. Symbol lookups skip id 0 and any symbol already
 * known to getSymbol, and add newly found ones to symbolsCache. Grid, index, root-call and
 * flame-graph queries walk root call records per agent with cstorage.foreachRootCallRecord, and
 * helper lambda objects fill the shared result collections.
 */
package com.gardedor.ws.fdbc.database.local

import com.gardedor.api.fdbc.DurationRange
import com.gardedor.api.fdbc.FindEvent
import com.gardedor.api.fdbc.Symbol
import com.gardedor.api.fdbc.SymbolType
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.common.Version
import com.gardedor.fdbc.SymbolsQueryHandler
import com.gardedor.fdbc.storage.AgentsStorage
import com.gardedor.fdbc.storage.CallsStorage
import com.gardedor.fdbc.storage.CallsVerifier
import com.gardedor.fdbc.storage.DatabaseStorage
import com.gardedor.fdbc.storage.KVStorage
import com.gardedor.ws.fdbc.Agent
import com.gardedor.ws.fdbc.database.AbstractInvocation
import com.gardedor.ws.fdbc.database.Call
import com.gardedor.ws.fdbc.database.Database
import com.gardedor.ws.fdbc.database.FlameNode
import com.gardedor.ws.fdbc.database.GridSection
import com.gardedor.ws.fdbc.database.Invocation
import com.gardedor.ws.fdbc.database.QueryOptions
import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.fdbc.database.RootCall
import com.gardedor.ws.fdbc.database.remote.AgentQuery
import com.gardedor.ws.service.severe
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern

class LocalDatabase(storagePath: String) : Database() {
    init {
        // The init block is declared before the properties, so a blank path fails this check with
        // IllegalStateException before any storage is opened.
        check(storagePath.isNotBlank())
    }

    /**
     * This shadows the constructor parameter, and every member below uses this file path: for
     * example, "/data" becomes "/data/storage.db".
     */
    private val storagePath = Paths.get(storagePath, "storage.db").toString()
    private var cachedVersion : Version? = null
    private val symbolsQueryHandler = SymbolsQueryHandler(this.storagePath)
    private val astorage = AgentsStorage.initiateStorage(this.storagePath)
    private val kstorage = KVStorage.initiateStorage(this.storagePath)
    private val cstorage = CallsStorage.initiateStorage(this.storagePath)
    /**
     * This must be declared after symbolsQueryHandler, because property initializers run in
     * declaration order and this one passes that handler in.
     */
    private val methodsQueryHandler = MethodsQueryHandler(this.storagePath, symbolsQueryHandler)

    /**
     * This is recomputed on every read from the calls storage, which is given the agents storage.
     */
    override val storedDataTimeRange: TimeRange
        get() = cstorage.dataTimeRange(astorage)


    override val version: Version
        get() {
        // The version is read from storage on first access only and reused after that.
        if (cachedVersion == null)
            cachedVersion = DatabaseStorage.getDatabaseVersion(storagePath)

        return cachedVersion!!
    }

    override fun findSymbols(type: SymbolType, symbolsPattern: String, callback: CallbackFunction2<List<Symbol>, ResponseResult>) {
        // An invalid regular expression makes Pattern.compile throw PatternSyntaxException, so the
        // callback is not invoked.
        val pattern = Pattern.compile(symbolsPattern)
        val result = symbolsQueryHandler.findSymbols(type, pattern)
        callback(result, ResponseResult.SUCCESS)
    }

    override fun findSymbols(type: SymbolType, symbolsId: Set<TSymbolId>, callback: CallbackFunction2<List<Symbol>, ResponseResult>) {
        // Only ids that are non-zero and not yet resolvable through getSymbol are fetched; if all
        // are already known, the callback gets an empty list.
        val syms = symbolsId.filter { it != 0.toLong() }.filter{ getSymbol(it.toInt(),type) == null}.toSet()
        if (syms.isEmpty()){
            callback(emptyList(), ResponseResult.SUCCESS)
            return
        }
        val result = mutableListOf<Symbol>()
        // This scans the symbols of the given type, returning false from onFound for every one.
        // Matching symbols are cached, so later requests for them are filtered out above.
        symbolsQueryHandler.findSymbols(type, object : FindEvent<Symbol>{
            override fun onFound(value: Symbol): Boolean {
                if (syms.contains(value.id)){
                    symbolsCache.addSymbol(value)
                    result.add(value)
                }
                return false
            }
        })
        callback(result, ResponseResult.SUCCESS)
    }

    override fun findSymbols(symbols: Set<Symbol>, callback: CallbackFunction2<List<Symbol>, ResponseResult>) {
        // This uses the same filtering as the id-based overload, but each symbol is checked
        // against its own type.
        val syms = symbols.filter { it.id != 0.toLong() }.filter{ getSymbol(it.id.toInt(),it.type) == null}.toSet()
        if (syms.isEmpty()){
            callback(emptyList(), ResponseResult.SUCCESS)
            return
        }
        val result = mutableListOf<Symbol>()
        // Grouping by type means the handler runs one scan per distinct type, and every group
        // appends into the same result list.
        syms.groupBy { it.type }.forEach { (type, u) ->
            val symbolsId = u.map { it.id }
            symbolsQueryHandler.findSymbols(type, LocalDatabaseFindSymbolsInlinedForEachLambda1(symbolsId, this, result))
        }
        callback(result, ResponseResult.SUCCESS)
    }

    override fun readAgents(): List<Agent> {
        return astorage.agents.map { Agent(it) }
    }

    // Splits the time range into equal sections; the last one extends to the end of the range.
    private fun tsecs(sectionsCnt: Int, timeRange: TimeRange): List<TimeRange> {
        // Integer division puts any remainder into the last section. For from=0, to=100 and 4
        // sections, ts=25, giving [0,24], [25,49], [50,74] and [75,100]. With 1 section, the map
        // range is empty and the single section is [from,to].
        val ts = (timeRange.to - timeRange.from) / sectionsCnt
        var t = timeRange.from
        val list =
        (0..sectionsCnt - 2).map {
            val t0 = t
            val t1 = t0 + ts - 1
            t += ts
            TimeRange(t0, t1)
        }.toMutableList()
        list.add(TimeRange(t, timeRange.to))
        return list
    }

    override fun generateCallsGrid(sectionsCnt: Int,
                                   agents: Set<TAgentId>,
                                   timeRange: TimeRange,
                                   durWidthMillis: Int,
                                   callback: CallbackFunction2<Map<TAgentId, List<GridSection>>, ResponseResult>) {
        // Each precondition failure throws IllegalStateException before the callback is reached.
        check(agents.isNotEmpty())
        check(sectionsCnt > 2)
        check(durWidthMillis >= 1)

        val tsecs = LocalDatabaseGenerateCallsGridClosure(timeRange, sectionsCnt)
        val dsecs = LocalDatabaseGenerateCallsGridClosure2(sectionsCnt, durWidthMillis)
        // Duration and time sections are computed once and shared by every agent's grid.
        val durSecs = dsecs()
        val trange = tsecs()
        val section = LocalDatabaseGenerateCallsGridClosure3(durSecs, sectionsCnt)
        val result = mutableMapOf<TAgentId, List<GridSection>>()

        agents.forEach { agent ->

            val sections = mutableListOf<GridSection>()

            // The list is stored before it is filled; later additions show through the map because
            // it is the same object.
            result[agent] = sections

            // The grid is duration-major: the section for duration index d and time index t is at
            // d * trange.size + t.
            durSecs.forEach { dr ->
                trange.forEach { tr ->
                    sections.add(GridSection(tr, dr))
                }
            }

            // Records are read with unbounded duration and with the exceptions flag false. The
            // lambda receives the grid, both section lists and the section helper.
            cstorage.foreachRootCallRecord(agent,
                DurationRange.UNBOUNDED,
                timeRange,false,
                LocalDatabaseGenerateCallsGridInlinedForEachLambda1(agent, sections, this, result, durSecs, trange, timeRange, section))
        }

        callback(result, ResponseResult.SUCCESS)
    }

    override fun generateIndex(agents: Set<TAgentId>, timeRange: TimeRange, sectionsCnt: Int, callback: CallbackFunction2<List<GridSection>, ResponseResult>) {
        check(agents.isNotEmpty())
        // This builds one row of time sections with unbounded duration, and all agents' records go
        // into this same list.
        val result = tsecs(sectionsCnt, timeRange).
                        map { GridSection(it, DurationRange.UNBOUNDED) }

        agents.forEach {agent ->
            cstorage.foreachRootCallRecord(agent,
                DurationRange.UNBOUNDED,
                timeRange,false,
                LocalDatabaseGenerateIndexInlinedForEachLambda1(agent,this, timeRange,result))
        }

        callback(result, ResponseResult.SUCCESS)
    }

    override fun findRootCalls(
        options: QueryOptions,
        agents: List<AgentQuery>,
        callback: CallbackFunction2<List<RootCall>, ResponseResult>
    ) {
        check(agents.isNotEmpty())

        val result = mutableListOf<RootCall>()
        // Both references are created once and shared by the lambdas of every agent.
        val params = AtomicReference<String?>()
        val exception = AtomicReference<String?>()

        agents.forEach{
            // Each AgentQuery supplies its own agent id and time range, while the duration bounds
            // and exception flag come from the shared options.
            cstorage.foreachRootCallRecord(it.aid,
                    DurationRange(options.durationFrom, options.durationTo),
                    it.timeRange,
                    options.isOptionExceptionSet(),
                    LocalDatabaseFindRootCallsInlinedForEachLambda1(it,
                                                this,
                                                options,
                                                params,
                                                exception,
                                                result))
        }

        callback(result, ResponseResult.SUCCESS)
    }

    // True if the exception is thrown by this call or a descendant whose children throw none.
    internal fun  hasOriginException(mit: Call, exceptionId: Long): Boolean {
        val children = mit.invokees
        // A call is an origin when it throws the requested exception class and none of its
        // children throw. For example, if A throws X and its child B throws X with no throwing
        // children, then B matches and A does not.
        if (mit.isExceptionThrown && (children == null ||
                    children.none { it.isExceptionThrown }) &&
                exceptionId == mit.exceptionClassId)
            return true
        // This is a depth-first search that returns on the first descendant that matches.
        if (children != null){
            children.forEach {
                if (hasOriginException(it, exceptionId))
                    return true
            }
        }
        return false
    }

    override fun findKVMetrics(timeRange: TimeRange,
                               agents: Set<TAgentId>,
                               keyName: String,
                               callback: CallbackFunction2<List<Invocation>?, ResponseResult>) {

        check(keyName.isNotBlank())
        val list = kstorage.findKVExecutions(
                symbolsQueryHandler,
                timeRange.from,
                timeRange.to,
                agents,
                keyName)
        // A null list from the key-value storage is reported as ERROR with null data; otherwise
        // each record maps to an Invocation of agent, timestamp and value.
        if (list != null){
            val output = list.map { Invocation(it.agentId,  it.tstamp,  it.value) }
            callback(output, ResponseResult.SUCCESS)
        }
        else
            callback(null, ResponseResult.ERROR)

    }

    override fun getRootCallExecutionStack(rc: RootCall, callback: CallbackFunction2<Any?, ResponseResult>) {
        var rstatus: ResponseResult

        try{
            // The stack lookup's return value is not passed on; the callback always gets null
            // data, with ERROR if any Throwable escapes.
            methodsQueryHandler.getExecutionStack(rc)
            rstatus =  ResponseResult.SUCCESS
        }
        catch (tx: Throwable){
            rstatus = ResponseResult.ERROR
        }
        callback(null, rstatus)
    }

    override fun generateFlameGraphs(agents: Set<TAgentId>,
                                     timeRange: TimeRange,
                                     durationRange: DurationRange,
                                     callback: CallbackFunction2<Map<TAgentId, FlameNode>, ResponseResult>) {
        check(agents.isNotEmpty())
        // Root calls from all agents are gathered into one list before the flame graph is built.
        val calls = mutableListOf<RootCall>()
        agents.forEach {
            cstorage.foreachRootCallRecord(it,
                                            durationRange,
                                            timeRange,
                                        false,
                                            LocalDatabaseGenerateFlameGraphsInlinedForEachLambda1(it, this, durationRange, timeRange, calls))
        }
        // The handler receives the callback and is responsible for invoking it.
        methodsQueryHandler.buildFlameGraph(this, calls, callback)
    }

    override fun findTopExceptions(agents: Set<TAgentId>,
                                   timeRange: TimeRange,
                                   durationRange: DurationRange,
                                   origins: Boolean,
                                   callback: CallbackFunction2<Map<TAgentId, Map<Symbol, Array<Long>>>?,
                                           ResponseResult>) {
        // This delegates to the methods handler with the time range, duration range, agents and
        // callback.
        methodsQueryHandler.findExceptions(timeRange, durationRange, agents, callback)

    }

    override fun findExceptionOccurrences(agentId: TAgentId,
                                          exceptionId: Int,
                                          range: TimeRange,
                                          durRange: DurationRange,
                                          isOrigin: Boolean,
                                          callback: CallbackFunction2<List<AbstractInvocation>, ResponseResult>) {
        // The handler takes the time range before exceptionId and the duration range.
        methodsQueryHandler.findExcOccurrences(agentId, range, durRange, exceptionId, isOrigin, callback)
    }


    override fun getRootCallExtensions(scall: RootCall,
                                       callback: CallbackFunction2<Any?, ResponseResult>) {
        val invokees = scall.allInvokees
        // A root call with no invokees is answered with ENOENT before the handler is called.
        if (invokees == null || invokees.isEmpty()) {
            callback(null, ResponseResult.ENOENT)
            return
        }

        var rstatus: ResponseResult
        try{
            methodsQueryHandler.getCallsExtensions(invokees)
            rstatus =  ResponseResult.SUCCESS
        }
        catch (tx: Throwable){
            // Failures are logged through severe and reported as ERROR with null data.
            severe(tx = tx)
            rstatus = ResponseResult.ERROR
        }
        callback(null, rstatus)
    }


    override fun close() {
        // Both close and switchPushData throw immediately, so callers get an exception instead of
        // a callback.
        throw UnsupportedOperationException()
    }

    override fun switchPushData(enable: Boolean, callback: CallbackFunction2<Boolean, ResponseResult>) {
        throw UnsupportedOperationException()
    }

    override fun validateDatabaseStorage(storagePath: String) {
        // This validates the path passed in, not this instance's storage file. Exceptions are
        // logged and not rethrown, while Errors propagate.
        try {
            CallsVerifier.validateCallsStorage(storagePath)
        } catch (e: Exception) {
            severe(tx = e)
        }
    }


}
