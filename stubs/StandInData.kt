// Stand-in for the Gardedor Manager (not the Manager): the data file it is given (applications, agents,
// entry points with their call trees, KV metric series, net links, fault events) and the database queries,
// computed from those records for the asked application, agents, time and duration range.
package com.gardedor.stubs

import com.gardedor.api.AgentId
import com.gardedor.api.SymbolType
import com.gardedor.common.contrib.Murmur3
import com.gardedor.common.protocol.Protocol
import com.gardedor.common.protocol.QueryResponseStatus
import com.gardedor.ws.comm.DatabaseQuery
import com.gardedor.ws.extensions.readString
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.FaultSensitivity
import com.gardedor.ws.model.FaultSetting
import com.gardedor.ws.model.Profile
import com.gardedor.ws.model.ProfileInfo
import com.gardedor.ws.types.TextPattern
import com.gardedor.ws.types.parameterCondition
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.math.sqrt

// ---------------------------------------------------------------- the data file (JSON)

@Serializable
class DataFile(
    /** "start": times are ms relative to the stand-in's start (negative = before); else an epoch ms base. */
    val timeBase: String = "start",
    val applications: List<String> = emptyList(),
    val agents: List<AgentRecord> = emptyList(),
    val entryPoints: List<EntryPointRecord> = emptyList(),
    val kvMetrics: List<SeriesRecord> = emptyList(),
    val net: List<NetRecord> = emptyList(),
    val faultEvents: List<FaultEventRecord> = emptyList(),
    val faultSettings: List<FaultSettingRecord> = emptyList(),
    val exceptionAliases: Map<String, String> = emptyMap(),
    val profiles: List<ProfileRecord> = emptyList(),
)

/** A profile the Manager holds at start: its info and an XML file (Profile.exportToXML's format) with its rules. */
@Serializable
class ProfileRecord(
    val label: String,
    val author: String,
    val application: String? = null,
    /** the draft is also the active profile */
    val active: Boolean = false,
    /** path relative to the data file's directory */
    val file: String,
)

@Serializable
class AgentRecord(
    /** "application.instance" */
    val name: String,
    /** JVM or FREE */
    val type: String = "JVM",
    val address: String = "127.0.0.1:0",
    val platform: Int = 0,
    val jvmVersion: Int = 61,
    val startup: Long = 0,
    /** when the agent disconnects (same time base as startup); null: it stays connected */
    val stop: Long? = null,
    val instrumentedMethods: Long = 0,
    val hotMethodsEnabled: Boolean = false,
    val cpuEnabled: Boolean = true,
    val netEnabled: Boolean = false,
    /** an AbstractLoggerLevel name */
    val loggerLevel: String? = null,
    val totalMemory: Long = 0,
    val freeMemory: Long = 0,
    val warnings: Long = 0,
    val jvmProperties: Map<String, String> = emptyMap(),
    val log: String? = null,
    val packages: String? = null,
    /** class loader name to ClassLoaderInstrumentStatus name */
    val classLoaders: Map<String, String> = emptyMap(),
    val jmxNames: List<String> = emptyList(),
    val hotMethods: List<HotMethodRecord> = emptyList(),
    val threads: List<ThreadRecord> = emptyList(),
    /** loaded classes (dotted names) whose class files the agent gives */
    val classes: List<String> = emptyList(),
)

@Serializable
class HotMethodRecord(val className: String, val method: String, val calls: Long, val passed: Long)

@Serializable
class ThreadRecord(
    val id: Long,
    val name: String,
    val state: String = "RUNNABLE",
    val inNative: Boolean = false,
    val daemon: Boolean = false,
    val lockName: String? = null,
    val lockOwner: String? = null,
    val stack: String? = null,
)

@Serializable
class EntryPointRecord(val agent: String, val thread: String, val time: Long, val totalCalls: Int? = null, val root: CallRecord)

/** A call: class (slashes), method, descriptor, ms; start = ms after the caller's start (default: after the previous sibling). */
@Serializable
class CallRecord(
    @SerialName("class") val className: String,
    val method: String,
    val descriptor: String = "()V",
    val duration: Long,
    val cpu: Long = 0,
    val start: Long? = null,
    val params: Map<String, String> = emptyMap(),
    val exception: String? = null,
    val stack: String? = null,
    val calls: List<CallRecord> = emptyList(),
)

/** A KV metric series of an agent: values at from, from+every, ... (CPU usage in percent). */
@Serializable
class SeriesRecord(val agent: String, val key: String, val from: Long, val every: Long, val values: List<Double>)

/** Traffic of one agent link: bytes in/out per step from `from`. */
@Serializable
class NetRecord(
    val agent: String,
    val local: String,
    val remote: String,
    val from: Long,
    val every: Long,
    @SerialName("in") val inbound: List<Long>,
    @SerialName("out") val outbound: List<Long>,
)

@Serializable
class FaultEventRecord(
    val application: String,
    val time: Long,
    val value: Long,
    val packages: Map<String, Int> = emptyMap(),
    val groups: Map<String, Int> = emptyMap(),
    val exceptions: Map<String, Int> = emptyMap(),
)

@Serializable
class FaultSettingRecord(
    val application: String,
    val level1Secs: Int = 30,
    val level2Secs: Int = 60,
    /** a FaultSensitivity name */
    val sensitivity: String = "NONE",
    val parameterKey: String? = null,
    val parameterPattern: String? = null,
)

// ---------------------------------------------------------------- loaded records

class DataAgent(val record: AgentRecord, val id: AgentId, val address: InetSocketAddress, val startup: Long, val stop: Long?) {
    fun connectedAt(time: Long) = stop == null || time < stop
}

class DataSymbol(val id: Long, val type: SymbolType, val name: String)

class DataCall(
    val classId: Long,
    val methodId: Long,
    val ts: Long,
    val duration: Long,
    val cpu: Long,
    val params: String?,
    val exception: DataSymbol?,
    val stack: String?,
    val order: Int,
    val depth: Int,
) {
    val pHash = params?.let { Murmur3.hash64(it.toByteArray()) } ?: 0L
    val xHash = stack?.let { Murmur3.hash64(it.toByteArray()) } ?: 0L
    val parameters: Map<String, String> = params?.split('\u001E')?.chunked(2)?.filter { it.size == 2 }?.associate { it[0] to it[1] } ?: emptyMap()
}

class DataEntryPoint(val id: ByteArray, val agent: DataAgent, val thread: String, val threadId: Long, val totalCalls: Int, val calls: List<DataCall>) {
    val root get() = calls[0]
}

class DataSeries(val agent: DataAgent, val key: DataSymbol, val points: List<Pair<Long, Double>>)

class DataLink(val agent: DataAgent, val local: InetSocketAddress, val remote: InetSocketAddress, val points: List<Triple<Long, Long, Long>>)

class DataFaultEvent(val id: UUID, val appId: Long, val time: Long, val value: Long, val record: FaultEventRecord) {
    fun encode(): ByteArray = Out().uuid(id).i64(appId).i64(time).i64(value)
        .u8(record.packages.size).u8(record.groups.size).u8(record.exceptions.size)
        .apply {
            record.packages.forEach { (k, v) -> str(k).i32(v) }
            record.groups.forEach { (k, v) -> str(k).i32(v) }
            record.exceptions.forEach { (k, v) -> str(k).i32(v) }
        }.bytes()
}

private fun address(s: String): InetSocketAddress {
    val i = s.lastIndexOf(':')
    return InetSocketAddress(InetAddress.getByName(s.substring(0, i)), s.substring(i + 1).toInt())
}

class StandInData(file: DataFile, now: Long, private val source: File? = null) {
    private val base = if (file.timeBase == "start") now else file.timeBase.toLong()
    private val symbols = LinkedHashMap<Pair<SymbolType, String>, DataSymbol>()
    val agents = file.agents.map {
        val type = if (it.type.equals("FREE", true)) AgentId.AgentType.FREE_AGENT else AgentId.AgentType.JVM_AGENT
        DataAgent(it, AgentId(it.name, type), address(it.address), base + it.startup, it.stop?.let { s -> base + s })
    }
    val applications = (file.applications + agents.map { it.id.applicationName }).distinct()
    val entryPoints: List<DataEntryPoint>
    val series: List<DataSeries>
    val links: List<DataLink>
    val exceptionAliases = file.exceptionAliases
    val faultEvents = file.faultEvents.map {
        val appId = Application(it.application).id.value
        DataFaultEvent(UUID.nameUUIDFromBytes("${it.application}/${it.time}".toByteArray()), appId, base + it.time, it.value, it)
    }
    /** Profiles at start: info and the encoded draft (the Workstation's own Profile coder, as it sends them). */
    val profiles = file.profiles.map {
        val profile = Profile(File(source?.absoluteFile?.parentFile, it.file))
        val bb = profile.encode()
        val blob = ByteArray(bb.remaining()).also { b -> bb.duplicate().get(b) }
        ProfileInfo(profile.id, it.label, it.author, editDate = base, active = it.active, application = it.application?.let { a -> Application(a) }) to blob
    }
    val faultSettings = file.faultSettings.map {
        FaultSetting(Application(it.application).id, it.level1Secs, it.level2Secs, FaultSensitivity.valueOf(it.sensitivity), it.parameterKey, it.parameterPattern)
    }

    private fun agent(name: String) = requireNotNull(agents.firstOrNull { it.id.name == name }) { "no agent $name in the data file" }

    fun symbol(type: SymbolType, name: String) = symbols.getOrPut(type to name) { DataSymbol(Murmur3.hash64(name.toByteArray()), type, name) }

    init {
        entryPoints = file.entryPoints.mapIndexed { n, e ->
            val agent = agent(e.agent)
            val calls = ArrayList<DataCall>()
            fun add(c: CallRecord, ts: Long, depth: Int) {
                val params = if (c.params.isEmpty()) null else c.params.entries.joinToString("\u001E") { "${it.key}\u001E${it.value}" }
                calls.add(DataCall(symbol(SymbolType.CLASS, c.className).id, symbol(SymbolType.METHOD, "${c.method}\u001F${c.descriptor}").id,
                    ts, c.duration, c.cpu, params, c.exception?.let { symbol(SymbolType.CLASS, it) }, c.stack, calls.size, depth))
                var t = ts
                for (child in c.calls) {
                    val start = ts + (child.start ?: (t - ts))
                    add(child, start, depth + 1)
                    t = start + child.duration
                }
            }
            add(e.root, base + e.time, 0)
            val id = ByteBuffer.allocate(12).putLong(agent.id.id).putInt(n).array()
            DataEntryPoint(id, agent, e.thread, symbol(SymbolType.THREAD, e.thread).id, e.totalCalls ?: calls.size, calls)
        }
        series = file.kvMetrics.map { s ->
            DataSeries(agent(s.agent), symbol(SymbolType.KEY, s.key), s.values.mapIndexed { i, v -> (base + s.from + i * s.every) to v })
        }
        links = file.net.map { l ->
            DataLink(agent(l.agent), address(l.local), address(l.remote),
                l.inbound.indices.map { i -> Triple(base + l.from + i * l.every, l.inbound[i], l.outbound.getOrElse(i) { 0L }) })
        }
    }

    fun callsOf(agent: DataAgent) = entryPoints.filter { it.agent === agent }.flatMap { it.calls }

    fun latestValue(agent: DataAgent, key: String, now: Long): Double? =
        series.filter { it.agent === agent && it.key.name == key }.flatMap { it.points }.filter { it.first <= now }.maxByOrNull { it.first }?.second

    /** A time range of 0..0 (TimeRange.UNBOUNDED) holds every time. */
    private fun within(t: Long, from: Long, to: Long) = (from == 0L && to == 0L) || t in from..to

    private fun appAgents(appId: Long) = agents.filter { Application(it.id.applicationName).id.value == appId }

    private fun roots(appId: Long, agentIds: Collection<Long>?, from: Long, to: Long, dFrom: Int = 0, dTo: Int = Int.MAX_VALUE) =
        entryPoints.filter { e ->
            Application(e.agent.id.applicationName).id.value == appId &&
                    (agentIds.isNullOrEmpty() || e.agent.id.id in agentIds) &&
                    within(e.root.ts, from, to) && e.root.duration in dFrom.toLong()..dTo.toLong()
        }

    private fun symbolsById(ids: Collection<Long>) = ids.toSet().mapNotNull { id -> symbols.values.firstOrNull { it.id == id } }

    private fun Out.symbol(s: DataSymbol) = i64(s.id).u8(s.type.id.toInt()).str(s.name)

    private fun Out.symbolsMap(list: List<DataSymbol>) = apply { i16(list.size); list.forEach { symbol(it) } }

    /** The optional parameter condition at the end of a request, as a test on a call's parameters. */
    private fun readCondition(bb: ByteBuffer): ((Map<String, String>) -> Boolean)? {
        // a request without a condition may still end with the 2 bytes of an empty key
        if (bb.remaining() <= 2) return null
        val condition = bb.parameterCondition
        return { params -> params[condition.pKey]?.let { condition.pValue.test(it) } ?: false }
    }

    private fun TextPattern.test(value: String) = when (category) {
        TextPattern.Category.CONTAINS -> value.contains(pattern)
        TextPattern.Category.EXACT -> value == pattern
        TextPattern.Category.REGEX -> Regex(pattern).containsMatchIn(value)
    }

    private val databaseQueries = DatabaseQuery.values().associateBy { it.encode(0, 0).getLong(13) }

    internal fun databaseQuery(queryId: Long, bb: ByteBuffer): Answer = query(queryId, bb)

    private fun query(queryId: Long, bb: ByteBuffer): Answer {
        return when (databaseQueries[queryId]) {
        DatabaseQuery.EXCEPTIONS_TOP -> {
            val subtype = bb.get().toInt()
            val appId = bb.long
            val agentIds = if (subtype == 2) (0 until bb.short).map { bb.long } else null
            val from = bb.long
            val to = bb.long
            val dFrom = bb.int
            val dTo = bb.int
            val fromRootCalls = bb.get().toInt() == 1
            val roots = roots(appId, agentIds, from, to, dFrom, dTo)
            val total = HashMap<DataSymbol, Long>()
            val root = HashMap<DataSymbol, Long>()
            for (e in roots) {
                e.root.exception?.let { root.merge(it, 1L, Long::plus) }
                val calls = if (fromRootCalls) listOf(e.root) else e.calls
                calls.forEach { c -> c.exception?.let { total.merge(it, 1L, Long::plus) } }
            }
            val top = total.entries.sortedByDescending { it.value }
            ok(Out().symbolsMap(top.map { it.key }).apply {
                top.forEach { (s, n) -> i64(s.id).i64(n).i64(root[s] ?: 0L) }
            }.bytes())
        }
        DatabaseQuery.SYMBOLS_BYID -> {
            val ids = ArrayList<Long>()
            while (bb.remaining() >= 8) ids.add(bb.long)
            val list = if (ids.isEmpty()) symbols.values.toList() else symbolsById(ids)
            ok(Out().apply { list.forEach { symbol(it) } }.bytes())
        }
        DatabaseQuery.SYMBOLS_BYTYPE -> {
            val type = bb.get()
            ok(Out().apply { symbols.values.filter { it.type.id == type }.forEach { symbol(it) } }.bytes())
        }
        DatabaseQuery.SYMBOLS_RELATIONS -> {
            val pairs = entryPoints.flatMap { e -> e.calls.map { it.methodId to it.classId } }.distinct()
            ok(Out().apply { pairs.forEach { (m, c) -> i64(m).i64(c) } }.bytes())
        }
        DatabaseQuery.NET_USAGE_AGENT -> {
            val agentId = bb.long
            val from = bb.long
            val to = bb.long
            val peer = requireNotNull(bb.readString())
            netUsage(links.filter { it.agent.id.id == agentId && matches(it.remote, peer) }, from, to)
        }
        DatabaseQuery.NET_USAGE_PEER -> {
            val appId = bb.long
            val from = bb.long
            val to = bb.long
            val local = requireNotNull(bb.readString())
            val remote = requireNotNull(bb.readString())
            val agents = appAgents(appId)
            netUsage(links.filter { it.agent in agents && (matches(it.local, local) || it.agent.id.name == local) && matches(it.remote, remote) }, from, to)
        }
        DatabaseQuery.KVMETRICS -> {
            val appId = bb.long
            val keyId = bb.long
            val from = bb.long
            val to = bb.long
            val matching = series.filter { it.key.id == keyId && it.agent in appAgents(appId) }
            val cpu = matching.firstOrNull()?.key?.name == Protocol.CPU_SYMBOL_KEY
            val agents = matching.map { it.agent }.distinct()
            ok(Out().i16(agents.size).apply {
                agents.forEach { agent(it.id) }
                matching.forEach { s ->
                    s.points.filter { within(it.first, from, to) }.forEach { (t, v) ->
                        i64(s.agent.id.id).i64(t).i64(Math.round(if (cpu) v * 100 else v))
                    }
                }
            }.bytes())
        }
        DatabaseQuery.STORAGE_SIZE -> {
            // data size: the bytes of the data file served; volume usage (percent x 100): the file system holding it
            val f = source?.absoluteFile ?: return Answer(QueryResponseStatus.ENOENT)
            val volume = f.parentFile
            ok(Out().i64((volume.totalSpace - volume.usableSpace) * 10000 / volume.totalSpace).i64(f.length()).bytes())
        }
        DatabaseQuery.EXCEPTIONS_OCCURS -> {
            val appId = bb.long
            val excId = bb.long
            val from = bb.long
            val to = bb.long
            val dFrom = bb.int
            val dTo = bb.int
            val width = maxOf(60_000L, (to - from) / 120)
            val counts = sortedMapOf<Long, Long>()
            roots(appId, null, from, to, dFrom, dTo).forEach { e ->
                e.calls.filter { it.exception?.id == excId }.forEach { counts.merge(width * (it.ts / width), 1L, Long::plus) }
            }
            ok(Out().apply { counts.forEach { (t, n) -> i64(t).i64(n) } }.bytes())
        }
        DatabaseQuery.ROOT_CALLS -> {
            val appId = bb.long
            val agentIds = (0 until bb.short).map { bb.long }
            val from = bb.long
            val to = bb.long
            val dFrom = bb.int
            val dTo = bb.int
            val deep = bb.short.toInt() == 1
            val condition = readCondition(bb)
            val found = roots(appId, agentIds, from, to, dFrom, dTo).filter { e ->
                condition == null || (if (deep) e.calls else listOf(e.root)).any { condition(it.parameters) }
            }
            entryPointsAnswer(found)
        }
        DatabaseQuery.ROOT_CALLS_BY_EXCEPTION -> {
            val appId = bb.long
            val excId = bb.long
            val from = bb.long
            val to = bb.long
            entryPointsAnswer(roots(appId, null, from, to).filter { e -> e.calls.any { it.exception?.id == excId } })
        }
        DatabaseQuery.EXECUTION_STACK -> {
            val id = ByteArray(bb.short.toInt()).also { bb.get(it) }
            val e = entryPoints.firstOrNull { it.id.contentEquals(id) } ?: return Answer(QueryResponseStatus.ENOENT)
            val invokees = e.calls.drop(1)
            val params = invokees.filter { it.params != null }.associate { it.pHash to it.params!! }
            val stacks = invokees.filter { it.stack != null }.associate { it.xHash to it.stack!! }
            ok(Out().apply {
                // an invokee is stamped when it returns: a call's stamp is never later than its invoker's
                invokees.forEach { c ->
                    i64(c.methodId).i64(c.classId).i64(c.exception?.id ?: 0L).i64(c.ts + c.duration).i32(c.duration.toInt()).i32(c.cpu.toInt())
                        .i32(c.order).i16(c.depth).i64(c.pHash).i64(c.xHash)
                }
                i16(params.size)
                params.forEach { (h, s) -> i64(h).str(s) }
                i16(stacks.size)
                stacks.forEach { (h, s) -> i64(h).str(s) }
            }.bytes())
        }
        DatabaseQuery.NET_ACTIVITY -> {
            val appId = bb.long
            val from = bb.long
            val to = bb.long
            val agents = appAgents(appId)
            val active = agents.filter { a -> links.any { it.agent === a } }
            ok(Out().i16(agents.size).apply {
                agents.forEach { agent(it.id) }
                i16(active.size)
                active.forEach { a ->
                    val own = links.filter { it.agent === a }
                    i64(a.id.id).i16(own.size)
                    own.forEach { l ->
                        val points = l.points.filter { within(it.first, from, to) }
                        raw(Protocol.nUrl(l.local).array()).raw(Protocol.nUrl(l.remote).array())
                            .i64(points.sumOf { it.second }).i64(points.sumOf { it.third })
                    }
                }
            }.bytes())
        }
        DatabaseQuery.INDEX -> {
            val appId = bb.long
            val sections = bb.int
            val from = bb.long
            val to = bb.long
            val tdiff = (to - from) / sections
            val ranges = (0 until sections).map { i ->
                val t0 = from + i * tdiff
                t0 to (if (i == sections - 1) to else t0 + tdiff - 1)
            }
            val perSection = ranges.map { (t0, t1) -> roots(appId, null, t0, t1) }
            val used = LinkedHashSet<DataSymbol>()
            val body = Out()
            for (roots in perSection) {
                val onCpu = roots.sumOf { it.root.cpu }
                val offCpu = roots.sumOf { maxOf(0L, it.root.duration - it.root.cpu) }
                val errors = roots.filter { it.root.exception != null }
                val byMethod = roots.groupBy { it.root.methodId }
                    .mapValues { (_, l) -> l.sumOf { maxOf(0L, it.root.duration - it.root.cpu) } }
                    .entries.sortedByDescending { it.value }.take(5)
                val byException = errors.groupBy { it.root.exception!! }.entries.sortedByDescending { it.value.size }.take(5)
                body.i64(roots.size.toLong()).i64(errors.size.toLong()).i64(onCpu).i64(offCpu)
                body.i16(byMethod.size)
                byMethod.forEach { (m, off) ->
                    used.addAll(symbolsById(listOf(m)))
                    body.i64(m).i64(if (offCpu > 0) off * 100 / offCpu else 0L)
                }
                body.i16(byException.size)
                byException.forEach { (x, l) ->
                    used.add(x)
                    body.i64(x.id).i64(l.size * 100L / errors.size)
                }
            }
            ok(Out().i16(appAgents(appId).size).symbolsMap(used.toList()).raw(body.bytes()).bytes())
        }
        DatabaseQuery.CALLSGRID -> {
            val appId = bb.long
            val sections = bb.int
            val durWidth = bb.int
            val from = bb.long
            val to = bb.long
            val tdiff = (to - from) / sections
            val agents = appAgents(appId)
            val o = Out().i16(agents.size)
            agents.forEach { o.agent(it.id) }
            agents.forEach { a ->
                val own = roots(appId, listOf(a.id.id), from, to)
                o.i64(a.id.id)
                // rows: duration sections (the last one open-ended), columns: time sections
                for (j in 0 until sections) {
                    for (k in 0 until sections) {
                        val t0 = from + k * tdiff
                        val t1 = if (k == sections - 1) to else t0 + tdiff - 1
                        val cell = own.filter { e ->
                            val row = minOf(sections - 1, (e.root.duration / durWidth).toInt())
                            row == j && e.root.ts in t0..t1
                        }
                        val totalDuration = cell.sumOf { it.root.duration }
                        val onCpu = cell.sumOf { it.root.cpu }
                        o.i64(cell.size.toLong()).i64(cell.count { it.root.exception != null }.toLong())
                            .i64(cell.sumOf { it.totalCalls.toLong() }).i64(cell.sumOf { e -> e.calls.count { it.exception != null }.toLong() })
                            .i64(totalDuration).i64(onCpu).i64(if (cell.isEmpty()) 0L else (totalDuration - onCpu) * 100 / cell.size)
                    }
                }
            }
            ok(o.bytes())
        }
        DatabaseQuery.METHOD_EXECUTIONS -> {
            val appId = bb.long
            val classId = bb.long
            val methodId = bb.long
            val from = bb.long
            val to = bb.long
            val condition = readCondition(bb)
            val width = maxOf(1L, (to - from) / 1000 / 60)
            val sections = ((to - from) / 1000 / width + 1).toInt()
            val t0 = (from / 1000) * 1000
            // a call counts by its own time, whenever its entry point started
            val calls = roots(appId, null, 0, 0).flatMap { e -> e.calls.filter { it.classId == classId && it.methodId == methodId }.map { e.agent to it } }
                .filter { (_, c) -> (condition == null || condition(c.parameters)) && within(c.ts, from, to) }
            val byAgent = calls.groupBy({ it.first }, { it.second })
            ok(Out().i32(width.toInt()).i16(sections).apply {
                byAgent.forEach { (a, list) ->
                    agent(a.id)
                    val bySection = list.groupBy { ((it.ts - t0) / 1000 / width).toInt() }
                    for (i in 0 until sections) {
                        val l = bySection[i] ?: emptyList()
                        i32(l.size).i32(l.count { it.exception != null }).i64(l.sumOf { it.duration })
                            .i32((l.minOfOrNull { it.duration } ?: 0L).toInt()).i32((l.maxOfOrNull { it.duration } ?: 0L).toInt())
                    }
                }
            }.bytes())
        }
        DatabaseQuery.METHOD_EXECUTIONS_GROUP -> {
            val appId = bb.long
            val classId = bb.long
            val methodId = bb.long
            val from = bb.long
            val to = bb.long
            val condition = bb.parameterCondition
            val calls = roots(appId, null, 0, 0).flatMap { e -> e.calls.filter { it.classId == classId && it.methodId == methodId && within(it.ts, from, to) } }
            val groups = calls.mapNotNull { c -> c.parameters[condition.pKey]?.takeIf { condition.pValue.test(it) }?.let { it to c } }
                .groupBy({ it.first }, { it.second })
            ok(Out().i32(groups.size).apply {
                groups.forEach { (name, l) ->
                    val d = l.map { it.duration }.sorted()
                    val mean = d.average()
                    val stdDev = sqrt(d.sumOf { (it - mean) * (it - mean) } / d.size)
                    str(name).i64(l.size.toLong()).i64(l.count { it.exception != null }.toLong())
                        .i32(d[d.size / 2].toInt()).i32(Math.round(mean).toInt()).i32(Math.round(stdDev).toInt())
                        .i32(d.first().toInt()).i32(d.last().toInt())
                        .i64(l.minOf { it.ts }).i64(l.maxOf { it.ts })
                }
            }.bytes())
        }
        DatabaseQuery.EXCEPTION_STACK_TRACES -> {
            val appId = bb.long
            val excId = bb.long
            val from = bb.long
            val to = bb.long
            val stacks = roots(appId, null, from, to).flatMap { e -> e.calls.filter { it.exception?.id == excId }.mapNotNull { it.stack } }.distinct()
            ok(Out().i64(minOf(to, System.currentTimeMillis())).apply { stacks.forEach { str(it) } }.bytes())
        }
        DatabaseQuery.TOP_METHODS -> {
            val subtype = bb.get().toInt()
            val appId = bb.long
            val agentIds = if (subtype == 2) (0 until bb.short).map { bb.long } else null
            val from = bb.long
            val to = bb.long
            val dFrom = bb.int
            val dTo = bb.int
            val by = bb.get().toInt()
            val calls = roots(appId, agentIds, from, to, dFrom, dTo).flatMap { it.calls }
            val top = calls.groupBy { it.classId to it.methodId }.mapValues { (_, l) ->
                when (by) {
                    1 -> l.sumOf { it.cpu }
                    2 -> l.sumOf { maxOf(0L, it.duration - it.cpu) }
                    else -> l.size.toLong()
                }
            }.entries.sortedByDescending { it.value }
            ok(Out().symbolsMap(symbolsById(top.flatMap { listOf(it.key.first, it.key.second) })).apply {
                top.forEach { (cm, v) -> i64(cm.first).i64(cm.second).i64(v) }
            }.bytes())
        }
        else -> Answer(QueryResponseStatus.ERROR)
        }
    }

    private fun entryPointsAnswer(found: List<DataEntryPoint>): Answer {
        val o = Out().i16(found.size)
        found.forEach { e ->
            val r = e.root
            val stack = r.stack?.toByteArray()
            o.i16(e.id.size).raw(e.id).i64(e.agent.id.id).i64(e.threadId).i32(e.totalCalls)
                .i16(e.calls.size - 1).i16(e.calls.count { it.exception != null })
                .i64(r.methodId).i64(r.classId).i64(r.exception?.id ?: 0L).i64(r.ts).i32(r.duration.toInt()).i32(r.cpu.toInt())
                .i64(r.pHash).i64(r.xHash)
                .i16(stack?.size ?: 0).apply { if (stack != null) raw(stack) }
                .str(r.params)
        }
        val ids = found.flatMap { e -> listOf(e.threadId, e.root.classId, e.root.methodId) + listOfNotNull(e.root.exception?.id) }
        symbolsById(ids).forEach { o.symbol(it) }
        return ok(o.bytes())
    }

    private fun matches(a: InetSocketAddress, s: String) =
        s == a.address.hostAddress || s == "${a.address.hostAddress}:${a.port}" || s == a.hostString || s == a.toString()

    private fun netUsage(list: List<DataLink>, from: Long, to: Long): Answer {
        val step = list.minOfOrNull { l -> l.points.zipWithNext { p, q -> q.first - p.first }.minOrNull() ?: 60_000L } ?: 60_000L
        val width = maxOf(step, (to - from) / 500)
        val buckets = sortedMapOf<Long, LongArray>()
        list.flatMap { it.points }.filter { within(it.first, from, to) }.forEach { (t, i, o) ->
            val b = buckets.getOrPut(width * (t / width)) { LongArray(2) }
            b[0] += i
            b[1] += o
        }
        return ok(Out().i64(width).apply { buckets.forEach { (t, v) -> i64(t).i64(v[0]).i64(v[1]) } }.bytes())
    }

    companion object {
        fun load(file: File, now: Long) = StandInData(standInJson.decodeFromString(DataFile.serializer(), file.readText()), now, file)
    }
}
