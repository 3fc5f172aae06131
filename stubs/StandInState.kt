// Stand-in for the Gardedor Manager (not the Manager): HELLO, the Manager queries, agent queries and commands.
// It keeps what the Workstation sends (users, server settings, profiles byte-exact, licence mapping, exception
// aliases, fault settings and events) for as long as it runs. It holds no licence and grants none.
package com.gardedor.stubs

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.api.AgentId
import com.gardedor.common.AgentState
import com.gardedor.common.ClassLoaderInstrumentStatus
import com.gardedor.common.Component
import com.gardedor.common.GardedorInfo
import com.gardedor.common.HotMethodsDump
import com.gardedor.common.Version
import com.gardedor.common.contrib.Murmur3
import com.gardedor.common.protocol.AgentCommand
import com.gardedor.common.protocol.AgentProtocol
import com.gardedor.common.protocol.AgentQuery
import com.gardedor.common.protocol.MessageType
import com.gardedor.common.protocol.Protocol
import com.gardedor.common.protocol.QueryResponseStatus
import com.gardedor.common.protocol.net.Payload
import com.gardedor.ws.comm.ManagerQuery
import com.gardedor.ws.extensions.getUUID
import com.gardedor.ws.extensions.putString
import com.gardedor.ws.extensions.putUUID
import com.gardedor.ws.extensions.readString
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.FaultSetting
import com.gardedor.ws.model.ProfileInfo
import com.gardedor.ws.model.ServerSetting
import com.gardedor.ws.model.User
import com.gardedor.ws.model.combinedPermissions
import com.gardedor.ws.model.getFaultSetting
import com.gardedor.ws.model.readUser
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

/** A user the stand-in knows, with the password it checks at HELLO. */
internal class KeptUser(var user: User, var password: String)

/** A profile as it was sent: its info, the draft blob and the activated blob (both byte-exact). */
internal class KeptProfile(var info: ProfileInfo, var draft: ByteArray, var active: ByteArray?, var updated: Long)

/** Big-endian record writer with the protocol's string, uuid and agent record forms. */
internal class Out {
    private val bytes = ByteArrayOutputStream()
    val d = DataOutputStream(bytes)

    fun u8(v: Int) = apply { d.writeByte(v) }
    fun i16(v: Int) = apply { d.writeShort(v) }
    fun i32(v: Int) = apply { d.writeInt(v) }
    fun i64(v: Long) = apply { d.writeLong(v) }
    fun raw(b: ByteArray) = apply { d.write(b) }
    fun raw(bb: ByteBuffer) = apply { d.write(bb.array(), 0, bb.limit()) }
    fun str(s: String?) = apply {
        val b = ByteBuffer.allocate(2 + (s?.toByteArray()?.size ?: 0))
        b.putString(s)
        raw(b.array())
    }
    fun uuid(u: UUID?) = apply {
        val b = ByteBuffer.allocate(16)
        if (u != null) b.putUUID(u)
        raw(b.array())
    }
    /** agentRec: i64, u8 agent type, str "app.instance". */
    fun agent(a: AgentId) = apply { i64(a.id).u8(a.type.v.toInt()).str(a.name) }

    fun bytes(): ByteArray = bytes.toByteArray()
}

internal fun ByteBuffer.rest(): ByteArray = ByteArray(remaining()).also { get(it) }

internal class StandInState(private val manager: StandInManager) {
    private val data get() = manager.data
    private val lock = Any()

    /** AES key that HELLO carries for admins: drawn at each start; no licence was ever made with it. */
    private val licenseKey = Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })

    private val users = LinkedHashMap<String, KeptUser>()
    private val serverSettings = LinkedHashMap<String, String>()
    private val profiles = LinkedHashMap<UUID, KeptProfile>()
    private val licenseMapping = LinkedHashMap<Long, Int>()
    private val aliases = LinkedHashMap<String, String>(data.exceptionAliases)
    private val faultSettings = LinkedHashMap<Long, FaultSetting>()
    private val faultEvents = ArrayList(data.faultEvents)
    private val hotMethodsOn = HashMap<Long, Boolean>()
    private val loggerLevel = HashMap<Long, Int>()

    init {
        for (u in manager.settings.users) {
            val permissions = combinedPermissions(u.permissions.map { User.Permission.valueOf(it) })
            val user = User(name = u.name, permissions = permissions)
            u.banned.forEach { user.bannedApplications.add(Application(it).id) }
            users[u.name] = KeptUser(user, u.password)
        }
        for ((name, value) in manager.settings.serverSettings) {
            serverSettings[ServerSetting.valueOf(name).key] = value
        }
        data.faultSettings.forEach { faultSettings[it.applicationId.value] = it }
        data.profiles.forEach { (info, blob) -> profiles[info.id] = KeptProfile(info, blob, if (info.active) blob else null, info.editDate) }
        data.agents.forEach {
            hotMethodsOn[it.id.id] = it.record.hotMethodsEnabled
            loggerLevel[it.id.id] = levelCode(it.record.loggerLevel)
        }
    }

    private fun levelCode(name: String?): Int =
        AbstractLoggerLevel.values().firstOrNull { it.name.equals(name, ignoreCase = true) }?.code ?: 0

    /** Licence record that grants nothing: no agents, valid until a day already past, unlicensed id and holder. */
    private fun license(o: Out) = o.i16(Version.CURRENT.encoded.toInt())
        .i64(manager.startTime - 24 * 3600 * 1000L)
        .i32(0)
        .str("UNLICENSED")
        .str("Gardedor Manager stand-in (no licence)")

    // ---------------------------------------------------------------- HELLO

    fun hello(session: StandInSession, bb: ByteBuffer) {
        val component = bb.long
        val target = bb.short
        val adminMode = bb.get().toInt() == 1
        val name = bb.readString()?.trim()
        val password = bb.readString()?.trim()

        val kept = synchronized(lock) { users[name] }
        val result = when {
            component != Component.UI.id || target != Payload.GARDEDOR_TARGET_ID_MGR -> 3
            kept == null -> 1
            kept.password != password -> 2
            adminMode && !kept.user.hasPermission(User.Permission.ADMIN) -> 3
            else -> 0
        }
        val user = if (result == 0) kept!!.user else null
        val permissions = user?.permissions ?: 0L

        val o = Out().i64(Component.MANAGER.id)
            .u8(result)
            .i64(permissions)
            .i16(Version.CURRENT.encoded.toInt())
            .str(GardedorInfo.BUILD + " (stand-in)")
            .i64(manager.startTime)
        if (user != null && user.hasPermission(User.Permission.ADMIN)) o.str(licenseKey)
        license(o)
        val banned = user?.bannedApplications?.toList() ?: emptyList()
        o.i16(banned.size)
        banned.forEach { o.i64(it.value) }

        val body = o.bytes()
        val m = ByteBuffer.allocate(5 + body.size)
        m.put(MessageType.HELLO.rawValue).putInt(body.size).put(body)
        if (result == 0) {
            session.user = kept
            session.adminMode = adminMode
        }
        log("HELLO from '$name' (admin mode $adminMode): result $result")
        session.send(m)
    }

    // ---------------------------------------------------------------- Manager queries

    fun managerQuery(session: StandInSession, queryId: Long, bb: ByteBuffer): Answer = synchronized(lock) { managerQueryLocked(session, queryId, bb) }

    private fun managerQueryLocked(session: StandInSession, queryId: Long, bb: ByteBuffer): Answer {
        return when (managerQueries[queryId]) {
            ManagerQuery.APPS_ALL -> {
                val names = data.applications
                // pushes start once the login's own queries are answered (admin mode asks APPS_ALL only)
                if (session.adminMode) session.ready = true
                ok(Out().i16(names.size).apply { names.forEach { str(it) } }.bytes())
            }
            ManagerQuery.PROFILE_INFOS -> { session.ready = true; ok(Out().apply { profiles.values.forEach { raw(it.info.encode()) } }.bytes()) }
            ManagerQuery.PROFILE_CREATE, ManagerQuery.PROFILE_UPDATE -> {
                val info = ProfileInfo(bb)
                bb.long // hash of the profile blob
                val blob = bb.rest()
                val kept = profiles[info.id]
                if (kept == null) {
                    profiles[info.id] = KeptProfile(info, blob, null, System.currentTimeMillis())
                } else {
                    kept.info = info
                    kept.draft = blob
                    kept.updated = System.currentTimeMillis()
                }
                ok(byteArrayOf(1))
            }
            ManagerQuery.PROFILE_READ -> {
                val kept = profiles[bb.getUUID()] ?: return Answer(QueryResponseStatus.ENOENT)
                val active = kept.active
                ok(Out().i32(kept.draft.size).raw(kept.draft).i32(active?.size ?: 0).apply { if (active != null) raw(active) }.bytes())
            }
            ManagerQuery.PROFILE_ACTIVATE -> profile(bb) { it.active = it.draft; it.info.active = true }
            ManagerQuery.PROFILE_DEACTIVATE -> profile(bb) { it.active = null; it.info.active = false }
            ManagerQuery.PROFILE_DELETE -> {
                if (profiles.remove(bb.getUUID()) == null) Answer(QueryResponseStatus.ENOENT) else ok(byteArrayOf(1))
            }
            ManagerQuery.PROFILE_APP_UPDATE -> {
                val id = bb.getUUID()
                val appId = bb.long
                val app = data.applications.map { Application(it) }.firstOrNull { it.id.value == appId }
                    ?: return Answer(QueryResponseStatus.ENOENT)
                profile(id) { it.info.application = app }
            }
            ManagerQuery.PROFILE_LABEL_UPDATE -> {
                val id = bb.getUUID()
                val label = String(bb.rest(), Charsets.UTF_8)
                profile(id) { it.info.label = label }
            }
            ManagerQuery.LICENSE_APP_ALL -> ok(Out().also { license(it) }.apply {
                licenseMapping.forEach { (app, n) -> i64(app).i32(n) }
            }.bytes())
            ManagerQuery.LICENSE_APP_UPDATE -> {
                val idLen = bb.short.toInt()
                bb.position(bb.position() + idLen)
                val mapping = LinkedHashMap<Long, Int>()
                while (bb.remaining() >= 12) mapping[bb.long] = bb.int
                // the stand-in grants no agents: a mapping that gives any application a slot is refused
                if (mapping.values.any { it > 0 }) return Answer(QueryResponseStatus.ERROR)
                licenseMapping.clear()
                licenseMapping.putAll(mapping)
                ok(Out().also { license(it) }.bytes())
            }
            ManagerQuery.LICENSE_UPDATE -> ok(Out().str("The Gardedor Manager stand-in holds no licence: licence registration refused.").bytes())
            ManagerQuery.USER_CREATE -> {
                val user = bb.readUser()
                val password = requireNotNull(bb.readString())
                if (users.containsKey(user.username)) return Answer(QueryResponseStatus.ERROR)
                users[user.username] = KeptUser(user, password)
                ok(byteArrayOf(1))
            }
            ManagerQuery.USER_UPDATE -> {
                val user = bb.readUser()
                while (bb.remaining() >= 8) user.bannedApplications.add(Application.Id(bb.long))
                val kept = users[user.username] ?: return Answer(QueryResponseStatus.ENOENT)
                // an update changes permissions and banned applications; the user keeps its creation date
                kept.user.clearAllPermissions()
                user.allPermissions.forEach { kept.user.grantPermission(it) }
                kept.user.bannedApplications.clear()
                kept.user.bannedApplications.addAll(user.bannedApplications)
                ok(byteArrayOf(1))
            }
            ManagerQuery.USER_DELETE -> {
                val name = String(ByteArray(bb.short.toInt()).also { bb.get(it) }, Charsets.UTF_8)
                if (users.remove(name) == null) Answer(QueryResponseStatus.ENOENT) else ok(byteArrayOf(1))
            }
            ManagerQuery.USER_PASSWORD -> {
                val kept = users[bb.readString()] ?: return Answer(QueryResponseStatus.ENOENT)
                kept.password = requireNotNull(bb.readString())
                ok(byteArrayOf(1))
            }
            ManagerQuery.USERS_ALL -> ok(Out().apply {
                users.values.forEach { u ->
                    raw(u.user.encode())
                    val banned = u.user.bannedApplications.toList()
                    i16(banned.size)
                    banned.forEach { i64(it.value) }
                }
            }.bytes())
            ManagerQuery.SETTINGS_ALL -> ok(Out().apply { serverSettings.forEach { (k, v) -> str(k).str(v) } }.bytes())
            ManagerQuery.SETTINGS_UPDATE -> {
                while (bb.hasRemaining()) {
                    val key = requireNotNull(bb.readString())
                    serverSettings[key] = bb.readString() ?: ""
                }
                ok(byteArrayOf(1))
            }
            ManagerQuery.TEST_REGEX -> {
                val regex = requireNotNull(bb.readString())
                val sample = requireNotNull(bb.readString())
                ok(Out().str(testRegex(regex, sample)).bytes())
            }
            ManagerQuery.SUBSCRIBE_ONLINE -> { session.online = true; ok(byteArrayOf(1)) }
            ManagerQuery.UNSUBSCRIBE_ONLINE -> { session.online = false; ok(byteArrayOf(1)) }
            ManagerQuery.FAULT_SETTING_SAVE -> {
                val setting = bb.getFaultSetting()
                faultSettings[setting.applicationId.value] = setting
                ok(setting.encode().array())
            }
            ManagerQuery.FAULT_SETTING_READ_ALL -> ok(Out().apply { faultSettings.values.forEach { raw(it.encode()) } }.bytes())
            ManagerQuery.FAULT_EVENTS_READ_ALL -> {
                val appId = bb.long
                ok(Out().apply { faultEvents.filter { it.appId == appId && it.time <= System.currentTimeMillis() }.forEach { raw(it.encode()) } }.bytes())
            }
            ManagerQuery.FAULT_EVENTS_DELETE -> {
                val id = bb.getUUID()
                if (faultEvents.removeIf { it.id == id }) ok(byteArrayOf(1)) else Answer(QueryResponseStatus.ENOENT)
            }
            ManagerQuery.FAULT_EVENTS_DELETE_ALL -> {
                val appId = bb.long
                faultEvents.removeIf { it.appId == appId }
                ok(byteArrayOf(1))
            }
            ManagerQuery.EXCEPTION_ALIAS_CREATE -> {
                aliases[requireNotNull(bb.readString())] = requireNotNull(bb.readString())
                ok(byteArrayOf(1))
            }
            ManagerQuery.EXCEPTION_ALIAS_READ -> ok(Out().apply { aliases.forEach { (k, v) -> str(k).str(v) } }.bytes())
            ManagerQuery.EXCEPTION_ALIAS_DELETE -> {
                if (aliases.remove(bb.readString()) == null) Answer(QueryResponseStatus.ENOENT) else ok(byteArrayOf(1))
            }
            ManagerQuery.EXCEPTION_ALIAS_UPDATE -> {
                val previous = bb.readString()
                val exceptionClass = requireNotNull(bb.readString())
                val alias = requireNotNull(bb.readString())
                aliases.remove(previous)
                aliases[exceptionClass] = alias
                ok(byteArrayOf(1))
            }
            null -> Answer(QueryResponseStatus.ERROR)
        }
    }

    private val managerQueries = ManagerQuery.values().associateBy { it.encode(0, 0).getLong(13) }

    private fun profile(bb: ByteBuffer, change: (KeptProfile) -> Unit) = profile(bb.getUUID(), change)

    private fun profile(id: UUID?, change: (KeptProfile) -> Unit): Answer {
        val kept = profiles[id] ?: return Answer(QueryResponseStatus.ENOENT)
        change(kept)
        kept.updated = System.currentTimeMillis()
        return ok(byteArrayOf(1))
    }

    private fun testRegex(regex: String, sample: String): String = try {
        val m = Pattern.compile(regex).matcher(sample)
        if (m.find()) {
            (0..m.groupCount()).joinToString("\n") { "group $it: ${m.group(it)}" }
        } else {
            "No match."
        }
    } catch (e: PatternSyntaxException) {
        e.description + " (index ${e.index})"
    }

    // ---------------------------------------------------------------- agents: queries, commands, pushes

    private fun agentOf(connectionId: Long) = data.agents.firstOrNull { it.id.id == connectionId && it.connectedAt(System.currentTimeMillis()) }

    fun agentQuery(requestId: Long, queryId: Long, bb: ByteBuffer): Answer {
        val agent = agentOf(bb.long) ?: return Answer(QueryResponseStatus.ENOENT)
        val r = agent.record
        fun text(s: String?) = if (s.isNullOrEmpty()) Answer(QueryResponseStatus.ENOENT) else ok(s.toByteArray(Charsets.UTF_8))
        return when (AgentQuery.from(queryId)) {
            AgentQuery.PULL_HOTMETHODS -> {
                val dump = HotMethodsDump()
                dump.hotMethodsLastHarvestTime = System.currentTimeMillis()
                if (synchronized(lock) { hotMethodsOn[agent.id.id] } == true) {
                    r.hotMethods.forEach { h ->
                        dump.hots.add(HotMethodsDump.HotMethod().apply {
                            className = h.className
                            method = h.method
                            value = (h.passed shl 32) or (h.calls and 0xFFFFFFFFL)
                        })
                    }
                }
                Answer(QueryResponseStatus.SUCCESS, message = AgentProtocol.encodeHotMethodsReportMessage(requestId, ByteArray(0), dump))
            }
            AgentQuery.PULL_JMX_MBEANS -> text(r.jmxNames.joinToString("\n"))
            AgentQuery.PULL_PACKAGES -> text(r.packages)
            AgentQuery.PULL_CLASSBYTES -> {
                val name = String(ByteArray(bb.short.toInt()).also { bb.get(it) }, Charsets.UTF_8)
                // the agent's JVM answers with the class file of a class it has loaded
                if (name !in r.classes) return Answer(QueryResponseStatus.ENOENT)
                val bytes = ClassLoader.getSystemResourceAsStream(name.replace('.', '/') + ".class")?.use { it.readBytes() }
                if (bytes == null) Answer(QueryResponseStatus.ENOENT) else ok(bytes)
            }
            AgentQuery.PULL_CLASSLOADERS -> {
                val map = r.classLoaders.mapValues { (_, s) -> ClassLoaderInstrumentStatus.valueOf(s) }
                if (map.isEmpty()) Answer(QueryResponseStatus.ENOENT)
                else Answer(QueryResponseStatus.SUCCESS, message = AgentProtocol.encodeClassLoadersStatusMessage(requestId, ByteArray(0), map))
            }
            AgentQuery.PULL_JVM_PROPS -> text(r.jvmProperties.entries.joinToString("\n") { "${it.key}=${it.value}" })
            AgentQuery.PULL_THREAD_DUMP -> {
                if (r.threads.isEmpty()) return Answer(QueryResponseStatus.ENOENT)
                val o = Out().i64(r.threads.size.toLong()).i64(r.threads.count { it.daemon }.toLong()).i64(r.threads.size.toLong())
                r.threads.forEach { t ->
                    o.i64(t.id).u8(threadStates.indexOf(t.state).coerceAtLeast(0)).u8(if (t.inNative) 1 else 0)
                    listOf(t.name, t.lockName, t.lockOwner, t.stack).forEach { s ->
                        val b = s?.toByteArray() ?: ByteArray(0)
                        o.i16(b.size).raw(b)
                    }
                }
                ok(o.bytes())
            }
            AgentQuery.PULL_LOGS -> text(r.log)
            null -> Answer(QueryResponseStatus.ERROR)
        }
    }

    fun agentCommand(commandId: Long, bb: ByteBuffer): QueryResponseStatus {
        val agent = agentOf(bb.long) ?: return QueryResponseStatus.ENOENT
        synchronized(lock) {
            when (AgentCommand.from(commandId)) {
                AgentCommand.HOTMETHOD_ENABLE -> hotMethodsOn[agent.id.id] = true
                AgentCommand.HOTMETHOD_DISABLE -> hotMethodsOn[agent.id.id] = false
                AgentCommand.LOGGER_UPDATE -> loggerLevel[agent.id.id] = bb.int and AbstractLoggerLevel.CODE_MASK
                else -> return QueryResponseStatus.ERROR
            }
        }
        return QueryResponseStatus.SUCCESS
    }

    /** One 226-byte heartbeat record of an agent, as the Manager reports it. */
    fun heartbeat(agent: DataAgent, now: Long): ByteArray = synchronized(lock) {
        val r = agent.record
        val profile = profiles.values.filter { it.active != null && it.info.application?.name == agent.id.applicationName }
            .maxByOrNull { it.updated }
        val calls = data.callsOf(agent).filter { it.ts <= now }
        val cpu = data.latestValue(agent, Protocol.CPU_SYMBOL_KEY, now)
        val flags = (if (hotMethodsOn[agent.id.id] == true) AgentState.HOTMETHODS_ENABLED.toInt() else 0) or
                (if (r.cpuEnabled) AgentState.CPU_ENABLED.toInt() else 0) or AgentState.DATABASE_ASSIGNED.toInt() or
                (if (r.netEnabled) AgentState.NET_ACTIVITY_ENABLED.toInt() else 0) or
                ((loggerLevel[agent.id.id] ?: 0) and AgentState.LOGGER_MASK.toInt())
        Out().i64(agent.id.id)
            .raw(Protocol.nUrl(agent.address).array())
            .u8(r.platform)
            .u8(r.jvmVersion)
            .i64(agent.startup)
            .i16(Version.CURRENT.encoded.toInt())
            .raw(agent.id.binary)
            .i64(now)
            .i64(agent.startup)
            .i64(profile?.updated ?: 0L)
            .uuid(profile?.info?.id)
            .i64(r.instrumentedMethods)
            .i64(0L)
            .i64(calls.size.toLong())
            .i64(calls.size * 62L)
            .i64(Math.round((cpu ?: 0.0) * 100))
            .i16(flags)
            .i64(r.totalMemory)
            .i64(r.freeMemory)
            .i64(r.warnings)
            .i64(calls.count { it.exception != null }.toLong())
            .bytes()
    }

    /** One 45-byte online data record of an application over the last online period. */
    fun onlineRecord(application: String, now: Long): ByteArray = synchronized(lock) {
        val app = Application(application)
        val window = manager.settings.onlineSeconds * 1000
        val roots = data.entryPoints.filter { it.agent.id.applicationName == application && it.root.ts in (now - window)..now }
        val setting = faultSettings[app.id.value]
        val level1 = (setting?.level1TimeInSecs ?: 30) * 1000L
        val level2 = (setting?.level2TimeInSecs ?: 60) * 1000L
        val events = faultEvents.count { it.appId == app.id.value && it.time in (now - window)..now }
        Out().i64(app.id.value)
            .i64(roots.map { it.thread }.distinct().size.toLong())
            .i64(roots.sumOf { it.totalCalls.toLong() })
            .i64(roots.count { it.root.exception != null }.toLong())
            .i32(roots.count { it.root.duration < level1 })
            .i32(roots.count { it.root.duration in level1 until level2 })
            .i32(roots.count { it.root.duration >= level2 })
            .u8(events.coerceAtMost(255))
            .bytes()
    }

    private val threadStates = listOf("UNKNOWN", "NEW", "RUNNABLE", "BLOCKED", "WAITING", "TIMED_WAITING", "TERMINATED")
}
