package com.gardedor.ws.service

import com.gardedor.api.fdbc.DurationRange
import com.gardedor.api.fdbc.Symbol
import com.gardedor.api.fdbc.SymbolType
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.ws.databasesRegistry
import com.gardedor.ws.fdbc.database.AbstractInvocation
import com.gardedor.ws.fdbc.database.Database
import com.gardedor.ws.fdbc.database.GridSection
import com.gardedor.ws.fdbc.database.Invocation
import com.gardedor.ws.fdbc.database.QueryOptions
import com.gardedor.ws.fdbc.database.QueryString
import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.fdbc.database.RootCall
import com.gardedor.ws.fdbc.database.remote.AgentQuery
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.managerService
import com.gardedor.ws.misc.hexString
import com.gardedor.ws.model.RootCallWrapper
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.model.findAgent
import com.gardedor.ws.ui.UIErrors
import com.gardedor.ws.ui.common.flame.FlameGraph

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import javafx.application.Platform

/**
 * The older generation's database query facade. A query runs on every registered database (those the
 * Manager announced, or the local storage) on a pool thread; the answers are joined and passed to the
 * callback once all the databases answered, on the JavaFX thread.
 */
class DatabaseService {

    private val pool = Executors.newCachedThreadPool { r ->
        Executors.defaultThreadFactory().newThread(r).apply {
            name = "DatabaseService worker<${this.id}>"
            isDaemon = true
        }
    }

    /**
     * Runs the query on each database; each answer is paired with its database. The joined status is
     * the first error one of them answered, [ResponseResult.ENOENT] when no database is registered.
     */
    private fun <T> onDatabases(
        databases: Collection<Database>,
        callback: (ResponseResult, List<Pair<Database, T>>) -> Unit,
        query: Database.((T?, ResponseResult?) -> Unit) -> Unit
    ) {
        if (databases.isEmpty()) {
            Platform.runLater { callback(ResponseResult.ENOENT, emptyList()) }
            return
        }
        val pending = AtomicInteger(databases.size)
        val status = AtomicReference(ResponseResult.SUCCESS)
        val answers = mutableListOf<Pair<Database, T>>()
        val onAnswer = { db: Database, answer: T?, result: ResponseResult? ->
            val r = result ?: ResponseResult.ERROR
            if (r.isError()) status.compareAndSet(ResponseResult.SUCCESS, r)
            if (answer != null) synchronized(answers) { answers.add(db to answer) }
            if (0 == pending.decrementAndGet()) {
                val joined = synchronized(answers) { answers.toList() }
                Platform.runLater { callback(status.get(), joined) }
            }
        }
        databases.forEach { db ->
            pool.execute {
                runCatching { db.query { answer, result -> onAnswer(db, answer, result) } }
                    .onFailure {
                        severe(exception = it)
                        onAnswer(db, null, ResponseResult.ERROR)
                    }
            }
        }
    }

    private fun databases(): Collection<Database> = databasesRegistry.values.toList()

    // Reads the class, method and thread names of the calls that are not cached yet, then fills them in
    private fun completeSymbols(db: Database, calls: List<RootCall>, then: () -> Unit) {
        val missing = mutableSetOf<Symbol>()
        calls.forEach { rc ->
            db.collectMissingSymbols(rc, missing)
            rc.allInvokees?.forEach { db.checkMissingSymbolsInCall(it, missing) }
        }
        if (missing.isEmpty()) {
            then()
            return
        }
        db.findSymbols(missing) { _, _ ->
            calls.forEach { rc ->
                db.collectMissingSymbols(rc, mutableSetOf())
                rc.allInvokees?.forEach { db.checkMissingSymbolsInCall(it) }
            }
            then()
        }
    }

    private fun rootCallsQuery(
        databases: Collection<Database>,
        agents: List<AgentQuery>,
        options: (Database) -> QueryOptions,
        callback: (ResponseResult, List<RootCallWrapper>) -> Unit
    ) = onDatabases<List<RootCallWrapper>>(databases, { status, answers ->
        callback(status, answers.flatMap { it.second })
    }) { answer ->
        val db = this
        findRootCalls(options(db), agents) { calls, result ->
            val list = calls ?: emptyList()
            completeSymbols(db, list) {
                answer(list.map { RootCallWrapper(db.databaseId(), it) }, result)
            }
        }
    }

    private fun rootCallsOptions(durationRange: DurationRange?) = QueryOptions().apply {
        durationRange?.let { setDuration(it) }
        if (managerService.hasPermission(UserPermission.VIEW_PARAMETERS)) setResponseWithParamsOption()
    }

    /**
     * Root calls of the agents, filtered by a parameter key and value when given.
     */
    fun pullRootCalls(
        agents: List<AgentQuery>,
        paramKey: String? = null,
        paramValue: QueryString? = null,
        durationRange: DurationRange = DurationRange.UNBOUNDED,
        deepSearch: Boolean = false,
        callback: (ResponseResult, List<RootCallWrapper>) -> Unit
    ) = rootCallsQuery(databases(), agents, {
        rootCallsOptions(durationRange).apply {
            paramKey?.let { addParamKeyOption(it) }
            paramValue?.let { addParamValueOption(it) }
            if (deepSearch) setDeepSearchOption()
        }
    }, callback)

    /**
     * Root calls of the agents that threw the exception; [exceptionIds] holds the exception's symbol id in
     * each database, by database id.
     */
    fun pullRootCalls(
        agents: Set<Long>,
        exceptionIds: Map<String, Int>,
        timeRange: TimeRange,
        durationRange: DurationRange?,
        onlyCauseExceptions: Boolean,
        callback: (ResponseResult, List<RootCallWrapper>) -> Unit
    ) = rootCallsQuery(databases().filter { exceptionIds.containsKey(it.databaseId()) }, agents.map { AgentQuery(it, timeRange) }, {
        rootCallsOptions(durationRange).apply { addExceptionIdOption(exceptionIds.getValue(it.databaseId()), onlyCauseExceptions) }
    }, callback)

    /**
     * Reads the execution stack of the root call and its calls' extensions, with the names of the symbols
     * they use, from the database the root call came from.
     */
    fun pullRootCallDetails(rc: RootCallWrapper, callback: (Boolean) -> Unit) {
        val db = databasesRegistry[rc.originDatabase]
        if (db == null) {
            warn("Database ${rc.originDatabase} is not connected.")
            Platform.runLater { callback(false) }
            return
        }
        onDatabases<Boolean>(listOf(db), { status, _ -> callback(!status.isError()) }) { answer ->
            getRootCallExecutionStack(rc.rootCall) { _, stackResult ->
                if (stackResult == null || stackResult.isError()) {
                    answer(false, stackResult)
                    return@getRootCallExecutionStack
                }
                getRootCallExtensions(rc.rootCall) { _, extResult ->
                    completeSymbols(this, listOf(rc.rootCall)) { answer(true, extResult) }
                }
            }
        }
    }

    /**
     * The exceptions thrown in the root calls of the agents, by agent: for each exception its occurrences and
     * root occurrences, and its symbol id in each database.
     */
    fun pullTopExceptions(
        agents: Set<Long>,
        timeRange: TimeRange,
        durationRange: DurationRange,
        callback: (ResponseResult, Map<String, List<UIErrors.ErrorEntry>>) -> Unit
    ) = onDatabases<Map<Long, Map<Symbol, Array<Long>>>>(databases(), { status, answers ->
        // agent -> exception class -> (ids by database, occurrences, root occurrences)
        val joined = linkedMapOf<String, MutableMap<String, Triple<MutableMap<String, Int>, Long, Long>>>()
        answers.forEach { (db, byAgent) ->
            byAgent.forEach { (aid, exceptions) ->
                val agentName = findAgent(aid)?.identifier ?: aid.hexString()
                val entries = joined.getOrPut(agentName) { linkedMapOf() }
                exceptions.forEach { (symbol, counts) ->
                    val exceptionClass = symbol.name ?: symbol.id.hexString()
                    val e = entries[exceptionClass]
                    val ids = e?.first ?: mutableMapOf()
                    ids[db.databaseId()] = symbol.id.toInt()
                    entries[exceptionClass] = Triple(ids, (e?.second ?: 0L) + counts[1], (e?.third ?: 0L) + counts[0])
                }
            }
        }
        callback(status, joined.mapValues { (_, entries) ->
            entries.map { (exceptionClass, e) ->
                UIErrors.ErrorEntry(exceptionClass, idsMap = e.first, occurrences = e.second, rootOccurrences = e.third)
            }
        })
    }) { answer ->
        findTopExceptions(agents, timeRange, durationRange, true, answer)
    }

    /**
     * The calls of the agent where the exception originated; [exceptionIds] holds the exception's symbol id
     * in each database, by database id.
     */
    fun pullExceptionOccurrences(
        agent: WSAgent,
        exceptionIds: Map<String, Int>,
        timeRange: TimeRange,
        durationRange: DurationRange,
        callback: (ResponseResult, List<AbstractInvocation>) -> Unit
    ) = onDatabases<List<AbstractInvocation>>(databases().filter { exceptionIds.containsKey(it.databaseId()) }, { status, answers ->
        callback(status, answers.flatMap { it.second }.sortedBy { it.timestamp })
    }) { answer ->
        findExceptionOccurrences(agent.id, exceptionIds.getValue(databaseId()), timeRange, durationRange, true, answer)
    }

    fun pullKV(timeRange: TimeRange, agents: Collection<Long>, keyName: String, callback: (ResponseResult, List<Invocation>) -> Unit) =
        onDatabases<List<Invocation>>(databases(), { status, answers -> callback(status, answers.flatMap { it.second }) }) { answer ->
            findKVMetrics(timeRange, agents.toSet(), keyName, answer)
        }

    // Symbols of the type matching the pattern, one for each name
    fun pullSymbols(pattern: String, type: SymbolType, callback: (ResponseResult, List<Symbol>) -> Unit) =
        onDatabases<List<Symbol>>(databases(), { status, answers ->
            callback(status, answers.flatMap { it.second }.distinctBy { it.name })
        }) { answer ->
            findSymbols(type, pattern, answer)
        }

    // The grid of each agent; an agent found in several databases gets their sections summed
    fun pullCallsGrid(timeRange: TimeRange, agents: Collection<Long>, sectionsCnt: Int, durWidthMillis: Int, callback: (ResponseResult, Map<Long, List<GridSection>>) -> Unit) =
        onDatabases<Map<Long, List<GridSection>>>(databases(), { status, answers ->
            val joined = linkedMapOf<Long, List<GridSection>>()
            answers.forEach { (_, grids) ->
                grids.forEach { (aid, sections) -> joined.merge(aid, sections, ::joinSections) }
            }
            callback(status, joined)
        }) { answer ->
            generateCallsGrid(sectionsCnt, agents.toSet(), timeRange, durWidthMillis, answer)
        }

    fun pullIndex(timeRange: TimeRange, agents: Collection<Long>, sectionsCnt: Int, callback: (ResponseResult, List<GridSection>) -> Unit) =
        onDatabases<List<GridSection>>(databases(), { status, answers ->
            callback(status, answers.map { it.second }.filter { it.isNotEmpty() }.reduceOrNull(::joinSections) ?: emptyList())
        }) { answer ->
            generateIndex(agents.toSet(), timeRange, sectionsCnt, answer)
        }

    // Sections of the same time and duration ranges from two databases, summed
    private fun joinSections(s1: List<GridSection>, s2: List<GridSection>): List<GridSection> = s1.zip(s2) { a, b ->
        val calls = a.nCalls + b.nCalls
        a.copy(
            nCalls = calls,
            nErrors = a.nErrors + b.nErrors,
            nDur = a.nDur + b.nDur,
            onCpu = a.onCpu + b.onCpu,
            offAvg = if (calls > 0) (a.offAvg * a.nCalls + b.offAvg * b.nCalls) / calls else 0.0
        )
    }

    // The flame graph of each agent, with the names of the symbols its nodes use
    fun pullFlameGraph(timeRange: TimeRange, durationRange: DurationRange, agents: Collection<Long>, callback: (ResponseResult, List<FlameGraph>) -> Unit) =
        onDatabases<List<FlameGraph>>(databases(), { status, answers -> callback(status, answers.flatMap { it.second }) }) { answer ->
            val db = this
            generateFlameGraphs(agents.toSet(), timeRange, durationRange) { nodes, result ->
                val graphs = nodes?.map { (aid, node) -> FlameGraph(node, aid, db.databaseId()) } ?: emptyList()
                val missing = graphs.flatMap { it.getMissingSymbols() }.toSet()
                if (missing.isEmpty()) answer(graphs, result)
                else findSymbols(missing) { _, _ -> answer(graphs, result) }
            }
        }

    // Switches the databases pushing the agents' online data on or off; the callback gets whether all of them did
    fun switchMonitoringSubscription(subscribe: Boolean, callback: (ResponseResult, Boolean) -> Unit) =
        onDatabases<Boolean>(databases(), { status, answers ->
            callback(status, answers.isNotEmpty() && answers.all { it.second })
        }) { answer ->
            switchPushData(subscribe, answer)
        }
}
