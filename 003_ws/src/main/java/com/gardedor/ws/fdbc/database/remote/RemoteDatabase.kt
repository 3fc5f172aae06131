/*
 * Implements the Database contract against a remote server. Each query method encodes its
 * parameters into a binary DATABASE_QUERY message whose payload size is computed up front, tags it
 * with a fresh request id, and hands it to a DatabaseLink together with the caller's callback and
 * a closure object that decodes the reply. The link is created at construction but connects only
 * in open. Its close handler clears the shared symbol cache before notifying onConnectionClosed.
 * Symbol lookups by id or by Symbol consult that cache first, so only unresolved symbols are
 * requested.
 */
package com.gardedor.ws.fdbc.database.remote

import com.gardedor.api.fdbc.DurationRange
import com.gardedor.api.fdbc.Symbol
import com.gardedor.api.fdbc.SymbolType
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.common.Version
import com.gardedor.core.protocol.DatabaseQueryId
import com.gardedor.core.protocol.net.MessageType
import com.gardedor.ws.fdbc.Agent
import com.gardedor.ws.fdbc.FDBCConnectionException
import com.gardedor.ws.fdbc.comm.DatabaseLink
import com.gardedor.ws.fdbc.database.AbstractInvocation
import com.gardedor.ws.fdbc.database.Database
import com.gardedor.ws.fdbc.database.FlameNode
import com.gardedor.ws.fdbc.database.GridSection
import com.gardedor.ws.fdbc.database.Invocation
import com.gardedor.ws.fdbc.database.QueryOptions
import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.fdbc.database.RootCall
import com.gardedor.ws.service.info
import com.gardedor.ws.service.severe
import java.net.InetSocketAddress
import java.nio.ByteBuffer

class RemoteDatabase(host: String,
                     port: Int,
                     onPushData: ((ByteBuffer) -> Unit)? = null,
                     onConnectionClosed: () -> Unit
) : Database() {

    /**
     * Runs when the link reports the connection closed. The symbol cache is cleared before the
     * owner's onConnectionClosed runs, so lookups after a reconnect cannot be answered from
     * symbols cached on the old connection.
     */
    private val dataLink: DatabaseLink = DatabaseLink(host, port, onPushData) {
        severe("Database connection closed!")
        symbolsCache.clear()
        onConnectionClosed()
    }

    override val address: InetSocketAddress = InetSocketAddress(host, port)

    /**
     * The link is not connected by the constructor, so this must run before queries are sent. Any
     * exception from connect is rethrown wrapped in FDBCConnectionException.
     */
    fun open() {
        try {
            dataLink.connect()
        }
        catch (e: Exception) {
            throw FDBCConnectionException(e)
        }
    }

    override fun close() {
        dataLink.close()
        info("Connection closed to database.")
    }

    /**
     * No storage bounds are known locally, so the range is always reported as unbounded.
     */
    override val storedDataTimeRange: TimeRange
        get() = TimeRange.UNBOUNDED

    override fun validateDatabaseStorage(storagePath: String) {
        throw UnsupportedOperationException()
    }

    override fun readAgents(): List<Agent> {
        return emptyList()
    }

    override val version: Version
        get() = dataLink.version

    override fun findSymbols(type: SymbolType, symbolsPattern: String, callback: CAS<List<Symbol>>) {
        findSymbols(
            dataLink,
            symbolsCache,
            type, symbolsPattern, callback
        )
    }

    override fun findSymbols(type: SymbolType, symbolsId: Set<Long>, callback: CAS<List<Symbol>>) {
        // Id 0 is dropped, as is any id getSymbol already resolves for this type. If nothing
        // remains, the callback gets an empty list with SUCCESS and no request is sent, so cached
        // symbols are not returned on that path.
        val syms = symbolsId.filter { it != 0L }.filterNot { getSymbol(it.toInt(), type) != null }.toSet()
        if (syms.isEmpty()) {
            callback(emptyList(), ResponseResult.SUCCESS)
            return
        }
        findSymbols(dataLink, symbolsCache, type, syms, callback)
    }

    override fun findSymbols(symbols: Set<Symbol>, callback: CAS<List<Symbol>>) {
        // Applies the same filtering as the id-based overload, using each symbol's own id and
        // type.
        val syms = symbols.filter { it.id != 0L }.filterNot { getSymbol(it.id.toInt(), it.type) != null }.toSet()
        if (syms.isEmpty()) {
            callback(emptyList(), ResponseResult.SUCCESS)
            return
        }
        findSymbols(dataLink, symbolsCache, syms, callback)
    }

    override fun generateCallsGrid(sectionsCnt: Int,
                                   agents: Set<Long>,
                                   timeRange: TimeRange,
                                   durWidthMillis: Int,
                                   callback: CAS<Map<Long, List<GridSection>>>
    ) {
        // check throws IllegalStateException when no agents are given.
        check(agents.isNotEmpty())
        val requestId = generateDatabaseRequestId()
        // Payload is 12 bytes for sectionsCnt, durWidthMillis and the agent count, plus 8 bytes
        // each for from, to and every agent. For example, 3 agents give 12 + 5 * 8 = 52 bytes.
        val reqSize = 12 + (2 + agents.size) * 8
        val request = MessageType.DATABASE_QUERY
            .query(DatabaseQueryId.CALLSGRID.id, requestId, reqSize)
            .putInt(sectionsCnt)
            .putInt(durWidthMillis)
            .putLong(timeRange.from)
            .putLong(timeRange.to)
            .putInt(agents.size)
            .apply { for(agent in agents) putLong(agent) }

        dataLink.service(request, requestId, callback, RemoteDatabaseGenerateCallsGridClosure(sectionsCnt))
    }

    override fun findKVMetrics(timeRange: TimeRange,
                               agents: Set<Long>,
                               keyName: String,
                               callback: CAS<List<Invocation>>
    ) {
        // require throws IllegalArgumentException for an empty key name.
        require(keyName.isNotEmpty())

        val requestId = generateDatabaseRequestId()
        val bSymbolName = keyName.toByteArray()
        // Payload is 2 bytes for the name length, 8 bytes each for from, to and every agent, plus
        // the UTF-8 bytes of the key. For example, a 3-byte key with 2 agents gives 2 + 32 + 3 =
        // 37 bytes. No agent count is written.
        val reqSize = 2 + 8 * (2 + agents.size) + bSymbolName.size

        val buffer = MessageType.DATABASE_QUERY.query(DatabaseQueryId.KVMETRICS.id, requestId, reqSize)
            .putLong(timeRange.from)
            .putLong(timeRange.to)
            .putShort(bSymbolName.size.toShort())
            .put(bSymbolName)
            .apply { agents.forEach { putLong(it) } }

        // Only this exact key selects the CPU value decoder; every other key uses the generic
        // value decoder. Either one is wrapped by the same response closure.
        val v = if (keyName == "CPU\u001fusage") {
            RemoteDatabaseFindKVMetricsCpuValClosure
        }
        else {
            RemoteDatabaseFindKVMetricsVClosure
        }

        dataLink.service(buffer, requestId, callback,
            RemoteDatabaseFindKVMetricsClosure(v)
        )
    }

    override fun findRootCalls(options: QueryOptions,
                               agents: List<AgentQuery>,
                               callback: CAS<List<RootCall>>
    ) {
        val boptions = options.encode()
        val requestId = generateDatabaseRequestId()
        // Payload is the encoded options' capacity, plus 2 bytes for the agent count, plus 24
        // bytes per agent for id, from and to. For example, 10 bytes of options with 2 agents give
        // 10 + 2 + 48 = 60 bytes.
        val reqSize = boptions.capacity() + 2 + agents.size * 3 * 8

        val buffer = MessageType.DATABASE_QUERY
            .query(DatabaseQueryId.ROOT_CALLS.id, requestId, reqSize)
            .put(boptions)
            .putShort(agents.size.toShort())
            .apply {
                for (agent in agents) {
                    putLong(agent.aid)
                    putLong(agent.timeRange.from)
                    putLong(agent.timeRange.to)
                }
            }

        dataLink.service(buffer, requestId, callback,
            RemoteDatabaseFindRootCallsClosure(options)
        )
    }

    override fun getRootCallExecutionStack(rc: RootCall, callback: CAS<Any>) {
        // A root call whose invokees are already set is returned to the callback as is, and no
        // request is sent.
        if (rc.invokees != null) {
            callback(rc, ResponseResult.SUCCESS)
            return
        }

        val requestId = generateDatabaseRequestId()
        // Payload is 8 bytes for the agent id followed by the raw root call id bytes.
        val qsize = 8 + rc.rootCallId.get().size
        MessageType.DATABASE_QUERY
            .query(DatabaseQueryId.EXECUTION_STACK.id, requestId, qsize)
            .putLong(rc.agentId)
            .put(rc.rootCallId.get())
            .let {
                dataLink.service(
                    it, requestId, callback, RemoteDatabaseGetRootCallExecutionStackClosure(rc)
                )
            }
    }

    override fun getRootCallExtensions(scall: RootCall, callback: CAS<Any>) {
        getCallsExtensions(dataLink, scall, callback)
    }

    override fun findTopExceptions(agents: Set<Long>,
                                   timeRange: TimeRange,
                                   durationRange: DurationRange,
                                   origins: Boolean,
                                   callback: CAS<Map<Long, Map<Symbol, Array<Long>>>>
    ) {
        // Fails with IllegalStateException on an empty agent set. The closure receives this
        // database along with the caller's callback.
        check(agents.isNotEmpty())
        exceptions(dataLink,
            origins, agents, timeRange, durationRange,
            RemoteDatabaseFindTopExceptionsClosure(this, callback)
        )
    }

    override fun findExceptionOccurrences(agentId: Long, exceptionId: Int, range: TimeRange,
                                          durRange: DurationRange, isOrigin: Boolean,
                                          callback: CAS<List<AbstractInvocation>>
    ) {
        exceptionOccurrences(dataLink,
            agentId, exceptionId, range, durRange, isOrigin, callback
        )
    }

    override fun switchPushData(enable: Boolean, callback: CAS<Boolean>) {
        val requestId = generateDatabaseRequestId()
        // Payload is a single int, 1 to enable pushed data and 0 to disable it. The closure is
        // given the request id.
        MessageType.DATABASE_QUERY
            .query(DatabaseQueryId.ONLINE_DATA.id, requestId, Int.SIZE_BYTES)
            .putInt(if(enable) 0x01 else 0x00)
            .let { dataLink.service(it, requestId, callback, RemoteDatabaseSwitchPushDataClosure(requestId)) }
    }

    override fun generateFlameGraphs(
        agents: Set<Long>,
        timeRange: TimeRange,
        durationRange: DurationRange,
        callback: CAS<Map<Long, FlameNode>>
    ) {
        // Payload is 8 bytes each for from, to and every agent. For example, 3 agents give 40
        // bytes.
        val reqSize = (agents.size + 2) * Long.SIZE_BYTES

        val requestId = generateDatabaseRequestId()
        val buffer = MessageType.DATABASE_QUERY.query(DatabaseQueryId.FLAME_GRAPH.id, requestId, reqSize)
            .putLong(timeRange.from)
            .putLong(timeRange.to)
            .apply {
                for (agent in agents) {
                    putLong(agent)
                }
            }

        dataLink.service(buffer, requestId, callback, RemoteDatabaseGenerateFlameGraphsClosure)
    }

    override fun generateIndex(
        agents: Set<Long>,
        timeRange: TimeRange,
        sectionsCnt: Int,
        callback: CAS<List<GridSection>>
    ) {
        val requestId = generateDatabaseRequestId()
        // Same layout as the flame graph request, plus 4 bytes for sectionsCnt written first. For
        // example, 3 agents give 40 + 4 = 44 bytes.
        val reqSize = (agents.size + 2) * Long.SIZE_BYTES + Int.SIZE_BYTES
        val buffer = MessageType.DATABASE_QUERY.query(DatabaseQueryId.INDEX.id, requestId, reqSize)
            .putInt(sectionsCnt)
            .putLong(timeRange.from)
            .putLong(timeRange.to)
            .apply {
                for (agent in agents) {
                    putLong(agent)
                }
            }

        dataLink.service(buffer, requestId, callback, RemoteDatabaseGenerateIndexClosure)
    }
}
