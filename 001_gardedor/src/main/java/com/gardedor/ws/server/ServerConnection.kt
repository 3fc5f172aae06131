/*
 * Turns typed requests from a client into binary messages for a server and hands them to one SSL
 * link, along with the code that decodes each reply. Most request methods follow the same steps:
 * generate a request id, work out the payload size, get a buffer with a header from a ManagerQuery
 * or DatabaseQuery constant, write the fields in a fixed order, and pass the buffer to
 * link.service. That call takes either a caller callback plus a decoding closure, or nothing, in
 * which case it returns a result directly. The link is the only state, and every method shares it.
 * open connects it with credentials and close shuts it. readGroupStats, a top-level helper, reads
 * a single group-statistics record from a reply buffer.
 */
@file:JvmName("ServerConnectionKt")
@file:JvmMultifileClass

package com.gardedor.ws.server

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.api.AgentId
import com.gardedor.api.SymbolType
import com.gardedor.common.ClassLoaderInstrumentStatus
import com.gardedor.common.SocketLink
import com.gardedor.common.ThreadDump
import com.gardedor.common.contrib.Murmur3
import com.gardedor.ws.comm.DatabaseQuery
import com.gardedor.ws.comm.Link
import com.gardedor.ws.comm.ManagerQuery
import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.comm.SSLLink
import com.gardedor.ws.extensions.putString
import com.gardedor.ws.extensions.putUUID
import com.gardedor.ws.extensions.readString
import com.gardedor.ws.extensions.hexString
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.ApplicationInstance.ConnectionId
import com.gardedor.ws.model.EntryPoint
import com.gardedor.ws.model.putEntryPointId
import com.gardedor.ws.model.FaultEvent
import com.gardedor.ws.model.FaultSetting
import com.gardedor.ws.model.GridCell
import com.gardedor.ws.model.HotMethodsResult
import com.gardedor.ws.model.License
import com.gardedor.ws.model.MethodExecution
import com.gardedor.ws.model.Profile
import com.gardedor.ws.model.ProfileInfo
import com.gardedor.ws.model.ServerSetting
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.model.User
import com.gardedor.ws.service.fine
import com.gardedor.ws.types.DurationRange
import com.gardedor.ws.types.putDurationRange
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.types.putTimeRange
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Every request and reply goes through the single link built from host and port.
 * onConnectionClosed goes to the link and defaults to ServerConnectionClosure.
 */
class ServerConnection(host: String, port: Int, onConnectionClosed: () -> Unit = ServerConnectionClosure) : ServerConnectionApi {

    /**
     * Only open and close manage this link's lifetime; every other method sends over it.
     */
    private val link: Link = SSLLink(host, port, onConnectionClosed)

    /**
     * Both credentials must be non-blank before trimming, so input made only of spaces fails the
     * require. Surrounding spaces are removed before link.connect sees the values.
     */
    fun open(username: String, password: String) {
        require(username.isNotBlank())
        require(password.isNotBlank())
        link.connect(username.trim(), password.trim())
    }

    fun close() {
        link.close()
    }

    /**
     * Sends a pattern and a sample text for the server to match. Each must be non-blank and under
     * 32767 UTF-8 bytes. The payload size counts two bytes per string on top of its encoded bytes,
     * for example 4 + 5 + 11 = 20 for a 5-byte pattern and an 11-byte sample.
     */
    override fun testRegex(regex: String, sample: String, callback: (String?, ResponseResult?) -> Unit) {
        require(regex.isNotBlank())
        require(sample.isNotBlank())
        val bRegex = regex.toByteArray(charset("UTF-8"))
        val bSample = sample.toByteArray(charset("UTF-8"))
        // These checks throw IllegalStateException, whereas the blank checks above throw
        // IllegalArgumentException.
        check(bRegex.size < 32767)
        check(bSample.size < 32767)
        val requestId = generateRequestId()
        val reqSize = 4 + bRegex.size + bSample.size

        val buffer = ManagerQuery.TEST_REGEX.encode(requestId, reqSize)
        buffer.putString(regex)
        buffer.putString(sample)

        link.service(buffer, requestId, callback, ServerConnectionTestRegexClosure)
    }

    /**
     * The profile calls from here on pass the link, and a new request id where needed, to
     * Profiles, which builds and sends those requests.
     */
    override fun update(profile: Profile, cinfo: ProfileInfo) {
        Profiles.updateProfile(link, generateRequestId(), profile, cinfo)
    }

    override fun update(label: String, profileId: UUID) {
        Profiles.update(link, label, profileId)
    }

    /**
     * Unlike most methods here, this one waits for its reply through the link.service overload
     * that returns a result. Any error reply becomes a plain Exception. The 24-byte payload is a
     * 16-byte UUID followed by an 8-byte application id.
     */
    override fun update(application: Application, profileId: UUID) {
        val reqSize = 8 + 16
        val requestId = generateRequestId()
        val buffer = ManagerQuery.PROFILE_APP_UPDATE.encode(requestId, reqSize)
        buffer.putUUID(profileId)
        buffer.putLong(application.id.value)

        fine("RID[${requestId.hexString()}] Executing profile save operation...")

        // There is no callback, so this line blocks the caller until the reply arrives.
        val r = link.service(buffer, requestId)

        if (r.isResponseError()) throw Exception("Cannot save the profile")
    }

    override fun readProfileDefinitions(profileId: UUID, callback: (Pair<Profile, Profile?>?, ResponseResult?) -> Unit) {
        Profiles.readProfile(link, generateRequestId(), profileId, callback)
    }

    override fun readProfilesInfo(): List<ProfileInfo> {
        return Profiles.readProfilesInfo(link, generateRequestId())
    }

    override fun activateProfile(profileId: UUID) {
        Profiles.activateProfile(link, generateRequestId(), profileId)
    }

    override fun deactivateProfile(profileId: UUID) {
        Profiles.deactivateProfile(link, generateRequestId(), profileId)
    }

    override fun create(profile: Profile, cinfo: ProfileInfo) {
        Profiles.createProfile(link, generateRequestId(), profile, cinfo)
    }

    override fun deleteProfile(profileId: UUID) {
        Profiles.deleteProfile(link, generateRequestId(), profileId)
    }

    /**
     * The agent-control and pull calls below forward to top-level functions with the same names,
     * passing this connection's link. Calls that expect a reply also get a new request id.
     */
    override fun activateHotMethods(agentId: ConnectionId, enable: Boolean) {
        activateHotMethods(link, agentId, enable)
    }

    override fun switchAgentLoggerLevel(agentId: ConnectionId, level: AbstractLoggerLevel) {
        switchAgentLoggerLevel(link, agentId, level)
    }

    override fun pullJMXBeans(agentId: ConnectionId, callback: (List<String>?, ResponseResult?) -> Unit) {
        pullJMXBeans(link, generateRequestId(), agentId, callback)
    }

    override fun pullAgentPackages(agentId: ConnectionId, callback: (String?, ResponseResult?) -> Unit) {
        pullAgentPackages(link, generateRequestId(), agentId, callback)
    }

    override fun pullRecentLog(agentId: ConnectionId, callback: (String?, ResponseResult?) -> Unit) {
        pullRecentLog(link, generateRequestId(), agentId, callback)
    }

    override fun pullClassBytes(agentId: ConnectionId, classname: String, callback: (ByteArray?, ResponseResult?) -> Unit) {
        pullClassBytes(link, generateRequestId(), agentId, classname, callback)
    }

    override fun pullHotMethods(agentId: ConnectionId, callback: (HotMethodsResult?, ResponseResult?) -> Unit) {
        pullHotMethods(link, generateRequestId(), agentId, callback)
    }

    override fun pullAgentClassloaders(agentId: ConnectionId, callback: (Map<String, ClassLoaderInstrumentStatus>?, ResponseResult?) -> Unit) {
        pullAgentClassloaders(link, generateRequestId(), agentId, callback)
    }

    override fun pullAgentSystemProperties(agentId: ConnectionId, callback: (String?, ResponseResult?) -> Unit) {
        pullAgentSystemProperties(link, generateRequestId(), agentId, callback)
    }

    override fun pullThreadsData(agent: ConnectionId, callback: (ThreadDump?, ResponseResult?) -> Unit) {
        pullThreadsData(link, generateRequestId(), agent, callback)
    }

    /**
     * Runs synchronously and throws on an error reply. A reply with no body yields an empty list.
     * Otherwise a signed short count comes first, then that many strings. Any string that reads as
     * null is skipped, so the list can be shorter than the count.
     */
    override fun readApplications(): List<Application> {
        val requestId = generateRequestId()
        val request = ManagerQuery.APPS_ALL.encode(requestId, 0)
        val r = link.service(request, requestId)
        if (r.isResponseError()) throw Exception()
        val response = r.getResponse() ?: return emptyList()

        // Because this is a signed short, a count above 32767 would read as negative, and the
        // range below would then be empty.
        val total = response.short

        return (0 until total).mapNotNull { response.readString()?.let { name -> Application(name) } }
    }

    /**
     * Payload layout: a two-byte length, the UTF-8 license id, then 12 bytes per map entry (8-byte
     * application id, 4-byte count). Example: a 10-byte id and 3 applications give 2 + 10 + 3 × 12
     * = 48 bytes. Entries are written in the map's iteration order.
     */
    override fun updateLicenseMap(map: Map<Application, Int>, licenseId: String, callback: (License?, ResponseResult) -> Unit) {
        require(licenseId.isNotBlank())

        val requestId = generateRequestId()
        val blid = licenseId.toByteArray(charset("UTF-8"))
        val reqSize = 2 + blid.size + map.size * (Long.SIZE_BYTES + Int.SIZE_BYTES)
        val buffer = ManagerQuery.LICENSE_APP_UPDATE.encode(requestId, reqSize)
        buffer.putShort(blid.size.toShort())
        buffer.put(blid)
        for ((a, c) in map) {
            buffer.putLong(a.id.value)
            buffer.putInt(c)
        }
        link.service(buffer, requestId, callback, ServerConnectionUpdateLicenseMapClosure)
    }

    /**
     * The request has no body. The whole reply is decoded by ServerConnectionReadLicenseMapClosure
     * into the license and its per-application counts.
     */
    override fun readLicenseMap(callback: (Pair<License, Map<Application, Int>>?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val request = ManagerQuery.LICENSE_APP_ALL.encode(requestId, 0)
        link.service(request, requestId, callback, ServerConnectionReadLicenseMapClosure)
    }

    /**
     * Asks for a key's values over a time range. The payload is four longs (application, key,
     * from, to), which is 32 bytes. The reply decoder used depends on the key. findKVMetrics wraps
     * the value decoder chosen below.
     */
    override fun findKVMetrics(
            timeRange: TimeRange,
            application: Application,
            key: Symbol.Id,
            callback: (List<Invocation>?, ResponseResult) -> Unit
    ) {
        val requestId = generateRequestId()
        val reqSize = 32
        // This hash of a fixed symbol name is compared with key.value to decide whether the key is
        // the CPU usage one.
        val sid = Murmur3.hash64("CPU\u001Fusage".toByteArray(charset("UTF-8")))

        val buffer = DatabaseQuery.KVMETRICS.encode(requestId, reqSize)
        buffer.putLong(application.id.value)
        buffer.putLong(key.value)
        buffer.putLong(timeRange.from)
        buffer.putLong(timeRange.to)

        // the CPU usage key gets its own value decoder
        val v1 = if (sid == key.value) ServerConnectionFindKVMetricsCpuValClosure else ServerConnectionFindKVMetricsVClosure

        link.service(buffer, requestId, callback, ServerConnectionFindKVMetricsClosure(v1))
    }

    /**
     * Asks for the call stack below an entry point. The payload is the entry point id plus two
     * extra bytes.
     */
    override fun getEntryPointExecutionStack(rc: EntryPoint, callback: (Unit?, ResponseResult?) -> Unit) {
        val requestId = generateRequestId()
        val reqSize = rc.id.size + 2

        val buffer = DatabaseQuery.EXECUTION_STACK.encode(requestId, reqSize)
        buffer.putEntryPointId(rc.id)

        // Insertion-ordered maps from hash to text. They go to the reply closure together with the
        // entry point, so the root call's own values are already present.
        val prmMap: MutableMap<Long, String> = LinkedHashMap()
        val excMap: MutableMap<Long, String> = LinkedHashMap()

        val rootParams = rc.root.parameters
        // The root's parameters and exception stack trace are added only when they are present,
        // keyed by pHash and xHash respectively.
        if (rootParams != null) {
            prmMap[rc.root.pHash] = rootParams
        }

        val rootException = rc.root.exceptionStackTrace
        if (rootException != null) {
            excMap[rc.root.xHash] = rootException
        }

        link.service(buffer, requestId, callback, ServerConnectionGetEntryPointExecutionStackClosure(rc, prmMap, excMap))
    }

    /**
     * The 24-byte payload is the 8-byte application id followed by the time range. The reply is
     * decoded into socket links grouped by agent.
     */
    override fun getNetActivitySummary(application: Application, timeRange: TimeRange, callback: (Map<AgentId, List<SocketLink>>?, ResponseResult?) -> Unit) {
        val requestId = generateRequestId()
        val reqSize = 24
        val buffer = DatabaseQuery.NET_ACTIVITY.encode(requestId, reqSize)
        buffer.putLong(application.id.value)
        buffer.putTimeRange(timeRange)

        link.service(buffer, requestId, callback, ServerConnectionGetNetActivitySummaryClosure)
    }

    /**
     * A null set is treated as empty: the payload has zero bytes and no ids are written. Each id
     * otherwise takes 8 bytes, so 3 ids give 24.
     */
    override fun findSymbols(symbolsId: Set<Symbol.Id>?, callback: (List<Symbol>?, ResponseResult?) -> Unit) {
        val requestId = generateRequestId()
        val symbolsCount = symbolsId?.size ?: 0
        val reqSize = symbolsCount * Long.SIZE_BYTES

        val buffer = DatabaseQuery.SYMBOLS_BYID.encode(requestId, reqSize)
        symbolsId?.forEach { buffer.putLong(it.value) }

        link.service(buffer, requestId, callback, ServerConnectionFindSymbolsClosure)
    }

    /**
     * The payload is the single type-id byte.
     */
    override fun findSymbols(type: SymbolType, callback: (List<Symbol>?, ResponseResult?) -> Unit) {
        val requestId = generateRequestId()
        val reqSize = 1

        val buffer = DatabaseQuery.SYMBOLS_BYTYPE.encode(requestId, reqSize)
        buffer.put(type.id)

        link.service(buffer, requestId, callback, ServerConnectionFindSymbolsClosure2)
    }

    /**
     * The request has no body. The reply closure decodes the class-to-method relations.
     */
    override fun getSymbolsRelations(callback: (List<ClassMethodId>?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val request = DatabaseQuery.SYMBOLS_RELATIONS.encode(requestId, 0)
        link.service(request, requestId, callback, ServerConnectionGetSymbolsRelationsClosure)
    }

    /**
     * Payload: five longs (application, class, method, from, to), which is 40 bytes, followed by
     * the encoded parameter condition when one is given. The reply closure gets the range start in
     * whole seconds; integer division drops the remainder, so from = 1500 ms gives 1.
     */
    override fun findMethodExecutions(application: Application, timeRange: TimeRange, classId: Symbol.Id, methodId: Symbol.Id, params: ParameterCondition?, callback: (Map<ApplicationInstance, List<MethodExecution>>?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val paramSize = params?.encode()?.capacity() ?: 0
        val reqSize = 40 + paramSize

        val buffer = DatabaseQuery.METHOD_EXECUTIONS.encode(requestId, reqSize)
        buffer.putLong(application.id.value)
        buffer.putLong(classId.value)
        buffer.putLong(methodId.value)
        buffer.putLong(timeRange.from)
        buffer.putLong(timeRange.to)
        if (params != null) buffer.put(params.encode())

        val t0inSeconds = timeRange.from / 1000
        link.service(buffer, requestId, callback, ServerConnectionFindMethodExecutionsClosure(t0inSeconds))
    }

    /**
     * Agent ids are written after a short count. A null set writes a zero count and no ids. The
     * time range, duration range and a short 0/1 deep-search flag follow, then the encoded
     * parameter predicate if there is one.
     */
    override fun findEntryPoints(application: Application, agents: Set<ApplicationInstance.Id>?, timeRange: TimeRange, durationRange: DurationRange, parameterPredicate: ParameterCondition?, deepSearch: Boolean, callback: (List<EntryPoint>?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val bParam = parameterPredicate?.encode()
        val reqSize = 38 + (bParam?.capacity() ?: 0) + (agents?.size ?: 0) * Long.SIZE_BYTES

        val buffer = DatabaseQuery.ROOT_CALLS.encode(requestId, reqSize)
        buffer.putLong(application.id.value)
        buffer.putShort((agents?.size ?: 0).toShort())
        agents?.forEach {
            buffer.putLong(it.value)
        }
        buffer.putTimeRange(timeRange)
        buffer.putDurationRange(durationRange)
        buffer.putShort((if (deepSearch) 1 else 0).toShort())
        if (bParam != null) buffer.put(bParam)

        link.service(buffer, requestId, callback, ServerConnectionFindEntryPointsClosure)
    }

    /**
     * Subtype 2 restricts results to the given agents and needs at least one. Layout: subtype
     * byte, application long, short agent count, one long per agent, from and to longs, two
     * duration ints, and a from-root-calls byte. That is 36 bytes plus 8 per agent, so 2 agents
     * give 52.
     */
    override fun findTopExceptions(application: Application, agents: Set<ApplicationInstance.Id>, timeRange: TimeRange, durationRange: DurationRange, fromRootCalls: Boolean, callback: (List<TopException>?, ResponseResult) -> Unit) {
        require(agents.isNotEmpty())

        val subtype: Byte = 2 // by application and agents
        val requestId = generateRequestId()
        val size = 36 + agents.size * Long.SIZE_BYTES

        val buffer = DatabaseQuery.EXCEPTIONS_TOP.encode(requestId, size)
        buffer.put(subtype)
        buffer.putLong(application.id.value)
        buffer.putShort(agents.size.toShort())
        for (it in agents) {
            buffer.putLong(it.value)
        }
        buffer.putLong(timeRange.from)
        buffer.putLong(timeRange.to)
        buffer.putInt(durationRange.from)
        buffer.putInt(durationRange.to)
        buffer.put((if (fromRootCalls) 1 else 0).toByte())

        handleTopExceptions(buffer, requestId, callback)
    }

    /**
     * Subtype 1 covers the whole application. It uses the same layout without the agent count and
     * ids, so 1 + 8 + 16 + 8 + 1 = 34 bytes.
     */
    override fun findTopExceptions(application: Application, timeRange: TimeRange, durationRange: DurationRange, fromRootCalls: Boolean, callback: (List<TopException>?, ResponseResult) -> Unit) {

        val subtype: Byte = 1 // by application
        val requestId = generateRequestId()
        val size = 34

        val buffer = DatabaseQuery.EXCEPTIONS_TOP.encode(requestId, size)
        buffer.put(subtype)
        buffer.putLong(application.id.value)
        buffer.putLong(timeRange.from)
        buffer.putLong(timeRange.to)
        buffer.putInt(durationRange.from)
        buffer.putInt(durationRange.to)
        buffer.put((if (fromRootCalls) 1 else 0).toByte())

        handleTopExceptions(buffer, requestId, callback)
    }

    /**
     * Both findTopExceptions variants send here, so both replies are decoded by the same closure.
     */
    private fun handleTopExceptions(request: ByteBuffer, requestId: Long, callback: (List<TopException>?, ResponseResult) -> Unit) {
        link.service(request, requestId, callback, ServerConnectionHandleTopExceptionsClosure)
    }

    /**
     * Asks for a grid of time sections by duration buckets. Both counts must be positive,
     * otherwise check throws IllegalStateException. The 32-byte payload is the application long,
     * two ints and two longs. The decoding closure gets the same range, section count, width and
     * application, so it can place the returned cells.
     */
    override fun getCallsGrid(application: Application, sectionsCnt: Int, timeRange: TimeRange, durWidthMillis: Int, callback: (Map<ApplicationInstance, List<GridCell?>>?, ResponseResult?) -> Unit) {
        check(sectionsCnt > 0)
        check(durWidthMillis > 0)
        val requestId = generateRequestId()
        val reqSize = Long.SIZE_BYTES + 2 * Int.SIZE_BYTES + 2 * Long.SIZE_BYTES
        val buffer = DatabaseQuery.CALLSGRID.encode(requestId, reqSize)
        buffer.putLong(application.id.value)
        buffer.putInt(sectionsCnt)
        buffer.putInt(durWidthMillis)
        buffer.putLong(timeRange.from)
        buffer.putLong(timeRange.to)
        link.service(buffer, requestId, callback, ServerConnectionGetCallsGridClosure(timeRange, sectionsCnt, durWidthMillis, application))
    }

    /**
     * The 40-byte payload holds the application, the exception symbol, the from and to longs, and
     * two duration ints.
     */
    override fun findExceptionOccurrences(application: Application.Id, exceptionId: Symbol.Id, timeRange: TimeRange, durationRange: DurationRange, callback: (List<Invocation>?, ResponseResult) -> Unit) {
        val reqSize = 40
        val requestId = generateRequestId()
        val buffer = DatabaseQuery.EXCEPTIONS_OCCURS.encode(requestId, reqSize)
        buffer.putLong(application.value)
        buffer.putLong(exceptionId.value)
        buffer.putLong(timeRange.from)
        buffer.putLong(timeRange.to)
        buffer.putInt(durationRange.from)
        buffer.putInt(durationRange.to)
        link.service(buffer, requestId, callback, ServerConnectionFindExceptionOccurrencesClosure)
    }

    /**
     * The range is split into sectionsCnt sections on the client. The resulting array goes to the
     * reply closure, while the server receives only the application, the count and the range ends.
     */
    override fun getIndex(application: Application, timeRange: TimeRange, sectionsCnt: Int, callback: (Pair<Int, List<IndexSection>>?, ResponseResult) -> Unit) {
        require(sectionsCnt > 0)
        require(timeRange.width > 0)
        val requestId = generateRequestId()
        val reqSize = Long.SIZE_BYTES + Int.SIZE_BYTES + 2 * Long.SIZE_BYTES
        val buffer = DatabaseQuery.INDEX.encode(requestId, reqSize)
        buffer.putLong(application.id.value)
        buffer.putInt(sectionsCnt)
        buffer.putLong(timeRange.from)
        buffer.putLong(timeRange.to)
        // Integer division makes sections equal in width. The remainder goes into the last
        // section.
        val tdiff = (timeRange.to - timeRange.from) / sectionsCnt
        var t = timeRange.from
        // Each section covers tdiff milliseconds, ending one ms before the next begins, and the
        // last one is stretched to timeRange.to. Example: 0..1003 split into 4 gives tdiff 250 and
        // sections [0,249], [250,499], [500,749], [750,1003].
        val timeArray = Array(sectionsCnt) {
            val t0 = t
            t += tdiff
            val t1: Long = if (it == sectionsCnt - 1) {
                timeRange.to
            } else {
                t0 + tdiff - 1L
            }
            TimeRange(t0, t1)
        }
        link.service(buffer, requestId, callback, ServerConnectionGetIndexClosure(timeArray))
    }

    override fun readUsers(callback: (List<User>?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val request = ManagerQuery.USERS_ALL.encode(requestId, 0)
        link.service(request, requestId, callback, ServerConnectionReadUsersClosure)
    }

    /**
     * The password must be non-empty. The payload is the encoded user, then the password with a
     * two-byte length prefix. Its size is the encoded user's capacity plus 2 plus the password's
     * UTF-8 length.
     */
    override fun create(user: User, password: String, callback: (Boolean?, ResponseResult?) -> Unit) {
        require(password.isNotEmpty())

        val requestId = generateRequestId()
        val bpasswd = password.toByteArray(charset("UTF-8"))
        val buser = user.encode()
        val reqSize: Int = buser.capacity() + 2 + bpasswd.size
        val buffer = ManagerQuery.USER_CREATE.encode(requestId, reqSize)
        buffer.put(user.encode())
        buffer.putString(password)
        link.service(buffer, requestId, callback, ServerConnectionCreateClosure)
    }

    /**
     * The payload is the encoded user, then 8 bytes for each banned application id, written in the
     * set's order. Two banned applications add 16 bytes.
     */
    override fun update(user: User, callback: (Boolean?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val buser = user.encode()
        val reqSize: Int = buser.capacity() + Long.SIZE_BYTES * user.bannedApplications.size
        val buffer = ManagerQuery.USER_UPDATE.encode(requestId, reqSize)
        buffer.put(user.encode())
        for (a in user.bannedApplications) {
            buffer.putLong(a.value)
        }
        link.service(buffer, requestId, callback, ServerConnectionUpdateClosure)
    }

    /**
     * Only the username is sent, as a two-byte length followed by its UTF-8 bytes.
     */
    override fun delete(user: User, callback: (Boolean?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val buser = user.username.toByteArray(charset("UTF-8"))
        val reqSize = 2 + buser.size
        val buffer = ManagerQuery.USER_DELETE.encode(requestId, reqSize)
        buffer.putShort(buser.size.toShort())
        buffer.put(buser)
        link.service(buffer, requestId, callback, ServerConnectionDeleteClosure)
    }

    /**
     * Both values must be non-blank. They are written as two length-prefixed strings, username
     * first, so the size is 4 plus both byte lengths.
     */
    override fun updateUserPassword(username: String, password: String, callback: (Boolean?, ResponseResult?) -> Unit) {
        require(username.isNotBlank())
        require(password.isNotBlank())
        val requestId = generateRequestId()
        val buser = username.toByteArray(charset("UTF-8"))
        val bpasswd = password.toByteArray(charset("UTF-8"))
        val reqSize = 2 * Short.SIZE_BYTES + buser.size + bpasswd.size
        val buffer = ManagerQuery.USER_PASSWORD.encode(requestId, reqSize)
        buffer.putString(username)
        buffer.putString(password)
        link.service(buffer, requestId, callback, ServerConnectionUpdateUserPasswordClosure)
    }

    override fun readSettings(callback: (Map<ServerSetting, String>?, ResponseResult?) -> Unit) {
        val requestId = generateRequestId()
        val reqSize = 0
        val request = ManagerQuery.SETTINGS_ALL.encode(requestId, reqSize)
        link.service(request, requestId, callback, ServerConnectionReadSettingsClosure)
    }

    /**
     * The license bytes must be non-empty. They are sent as they are, and the payload size equals
     * their length.
     */
    override fun updateLicense(encryptedLicenseData: ByteArray, callback: (String?, ResponseResult) -> Unit) {
        require(encryptedLicenseData.isNotEmpty())
        val requestId = generateRequestId()
        val reqSize = encryptedLicenseData.size
        val buffer = ManagerQuery.LICENSE_UPDATE.encode(requestId, reqSize)
        buffer.put(encryptedLicenseData)
        link.service(buffer, requestId, callback, ServerConnectionUpdateLicenseClosure)
    }

    /**
     * There must be at least one setting. Each entry is written as two length-prefixed strings,
     * the setting key and then its value. Example: a 5-byte key with a 3-byte value adds 4 + 5 + 3
     * = 12 bytes.
     */
    override fun updateSettings(settings: Map<ServerSetting, String>, callback: (Any?, ResponseResult?) -> Unit) {
        require(settings.isNotEmpty())
        val requestId = generateRequestId()
        val reqSize = settings.entries.sumBy { (k, v) -> 2 * Short.SIZE_BYTES + k.key.toByteArray(charset("UTF-8")).size + v.toByteArray(charset("UTF-8")).size }
        val buffer = ManagerQuery.SETTINGS_UPDATE.encode(requestId, reqSize)
        for ((k, v) in settings) {
            buffer.putString(k.key)
            buffer.putString(v)
        }
        link.service(buffer, requestId, callback, ServerConnectionUpdateSettingsClosure)
    }

    /**
     * Same 40-byte header as findMethodExecutions, but here the parameter condition is required
     * and always follows the header.
     */
    override fun findMethodExecutionsGroup(application: Application, timeRange: TimeRange, classId: Symbol.Id, methodId: Symbol.Id, params: ParameterCondition, callback: (List<ExecutionGroup>?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val bParam = params.encode()
        val reqSize = 40 + bParam.capacity()
        val buffer = DatabaseQuery.METHOD_EXECUTIONS_GROUP.encode(requestId, reqSize)
        buffer.putLong(application.id.value)
        buffer.putLong(classId.value)
        buffer.putLong(methodId.value)
        buffer.putLong(timeRange.from)
        buffer.putLong(timeRange.to)
        buffer.put(bParam)
        link.service(buffer, requestId, callback, ServerConnectionFindMethodExecutionsGroupClosure)
    }

    /**
     * The flag only chooses which query header is sent. Neither request has a body.
     */
    override fun subscribeToOnlineData(subscribe: Boolean, callback: (Boolean?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val queryId = if (subscribe) ManagerQuery.SUBSCRIBE_ONLINE else ManagerQuery.UNSUBSCRIBE_ONLINE
        val request = queryId.encode(requestId, 0)
        link.service(request, requestId, callback, ServerConnectionSubscribeToOnlineDataClosure)
    }

    /**
     * The payload is the encoded fault setting, sized by its buffer capacity. The reply returns a
     * FaultSetting.
     */
    override fun create(faultSetting: FaultSetting, callback: (FaultSetting?, ResponseResult?) -> Unit) {
        val balert = faultSetting.encode()
        val requestId = generateRequestId()
        val buffer = ManagerQuery.FAULT_SETTING_SAVE.encode(requestId, balert.capacity())
        buffer.put(balert)
        link.service(buffer, requestId, callback, ServerConnectionCreateClosure2)
    }

    override fun readFaultSettings(callback: (List<FaultSetting>?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val request = ManagerQuery.FAULT_SETTING_READ_ALL.encode(requestId, 0)
        link.service(request, requestId, callback, ServerConnectionReadFaultSettingsClosure)
    }

    /**
     * The 8-byte payload is the application id. The reply lists that application's fault events.
     */
    override fun readFaultEvents(application: Application.Id, callback: (List<FaultEvent>?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val buffer = ManagerQuery.FAULT_EVENTS_READ_ALL.encode(requestId, Long.SIZE_BYTES)
        buffer.putLong(application.value)
        link.service(buffer, requestId, callback, ServerConnectionReadFaultEventsClosure)
    }

    override fun deleteFaultEvents(application: Application.Id, callback: (Boolean?, ResponseResult?) -> Unit) {
        val requestId = generateRequestId()
        val buffer = ManagerQuery.FAULT_EVENTS_DELETE_ALL.encode(requestId, Long.SIZE_BYTES)
        buffer.putLong(application.value)
        link.service(buffer, requestId, callback, ServerConnectionDeleteFaultEventsClosure)
    }

    /**
     * Deletes one event by id. The 16-byte payload is the UUID.
     */
    override fun deleteFaultEvents(faultId: UUID, callback: (Boolean?, ResponseResult?) -> Unit) {
        val requestId = generateRequestId()
        val buffer = ManagerQuery.FAULT_EVENTS_DELETE.encode(requestId, Long.SIZE_BYTES * 2)
        buffer.putUUID(faultId)
        link.service(buffer, requestId, callback, ServerConnectionDeleteFaultEventsClosure2)
    }

    override fun readExceptionAliases(callback: (Map<String, String>?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val request = ManagerQuery.EXCEPTION_ALIAS_READ.encode(requestId, 0)
        link.service(request, requestId, callback, ServerConnectionReadExceptionAliasesClosure)
    }

    /**
     * The class name must be non-blank and under 32767 UTF-8 bytes. It is sent as a single
     * length-prefixed string.
     */
    override fun deleteExceptionAlias(exceptionClass: String, callback: (Unit?, ResponseResult) -> Unit) {
        require(exceptionClass.isNotBlank())
        val requestId = generateRequestId()
        val exceptionEncoded = exceptionClass.toByteArray(charset("UTF-8"))
        check(exceptionEncoded.size < 32767)
        val buffer = ManagerQuery.EXCEPTION_ALIAS_DELETE.encode(requestId, 2 + exceptionEncoded.size)
        buffer.putString(exceptionClass)
        link.service(buffer, requestId, callback, ServerConnectionDeleteExceptionAliasClosure)
    }

    /**
     * Both strings must be non-blank and each must be under 32767 UTF-8 bytes. They are written
     * class first, then alias, each with its own two-byte prefix.
     */
    override fun createExceptionAlias(exceptionClass: String, exceptionAlias: String, callback: (Unit?, ResponseResult) -> Unit) {
        require(exceptionClass.isNotBlank())
        require(exceptionAlias.isNotBlank())
        val exceptionClassEncoded = exceptionClass.toByteArray(charset("UTF-8"))
        check(exceptionClassEncoded.size < 32767)
        val exceptionAliasEncoded = exceptionAlias.toByteArray(charset("UTF-8"))
        check(exceptionAliasEncoded.size < 32767)
        val requestId = generateRequestId()
        val buffer = ManagerQuery.EXCEPTION_ALIAS_CREATE.encode(requestId, 4 + exceptionClassEncoded.size + exceptionAliasEncoded.size)
        buffer.putString(exceptionClass)
        buffer.putString(exceptionAlias)
        link.service(buffer, requestId, callback, ServerConnectionCreateExceptionAliasClosure)
    }

    /**
     * Strings are written in this order: the old class name, the new class name, then the alias.
     * The size counts three two-byte prefixes plus all three byte lengths.
     */
    override fun updateExceptionAlias(previousExceptionClass: String, exceptionClass: String, exceptionAlias: String, callback: (Unit?, ResponseResult) -> Unit) {
        require(exceptionClass.isNotBlank())
        require(exceptionAlias.isNotBlank())
        require(previousExceptionClass.isNotBlank())
        val previousExceptionClassEncoded = previousExceptionClass.toByteArray(charset("UTF-8"))
        check(previousExceptionClassEncoded.size < 32767)
        val exceptionClassEncoded = exceptionClass.toByteArray(charset("UTF-8"))
        check(exceptionClassEncoded.size < 32767)
        val exceptionAliasEncoded = exceptionAlias.toByteArray(charset("UTF-8"))
        check(exceptionAliasEncoded.size < 32767)
        val requestId = generateRequestId()
        val reqSize = 3 * Short.SIZE_BYTES + exceptionClassEncoded.size + exceptionAliasEncoded.size + previousExceptionClassEncoded.size
        val buffer = ManagerQuery.EXCEPTION_ALIAS_UPDATE.encode(requestId, reqSize)
        buffer.putString(previousExceptionClass)
        buffer.putString(exceptionClass)
        buffer.putString(exceptionAlias)
        link.service(buffer, requestId, callback, ServerConnectionUpdateExceptionAliasClosure)
    }

    /**
     * The 32-byte payload is the application, the exception symbol, and 16 bytes for the time
     * range. The reply decodes to a Long paired with a list of stack-trace strings.
     */
    override fun getExceptionStackTraces(application: Application.Id, exceptionId: Symbol.Id, timeRange: TimeRange, callback: (Pair<Long, List<String>>?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val reqSize = 32
        val buffer = DatabaseQuery.EXCEPTION_STACK_TRACES.encode(requestId, reqSize)
        buffer.putLong(application.value)
        buffer.putLong(exceptionId.value)
        buffer.putTimeRange(timeRange)
        link.service(buffer, requestId, callback, ServerConnectionGetExceptionStackTracesClosure)
    }

    /**
     * Uses the same 32-byte layout as getExceptionStackTraces, sent under a different query. The
     * reply is decoded into entry points.
     */
    override fun findEntryPointsByException(application: Application.Id, exceptionId: Symbol.Id, timeRange: TimeRange, callback: (List<EntryPoint>?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val reqSize = 32
        val buffer = DatabaseQuery.ROOT_CALLS_BY_EXCEPTION.encode(requestId, reqSize)
        buffer.putLong(application.value)
        buffer.putLong(exceptionId.value)
        buffer.putTimeRange(timeRange)
        link.service(buffer, requestId, callback, ServerConnectionFindEntryPointsByExceptionClosure)
    }

    /**
     * Subtype 2: the agent set must be non-empty and each agent adds 8 bytes. After the ids come
     * the time range, the duration range and the one raw byte of the ranking predicate, giving 36
     * bytes plus 8 per agent.
     */
    override fun findTopMethods(application: Application.Id, agents: Set<ApplicationInstance.Id>, timeRange: TimeRange, durationRange: DurationRange, by: TopMethodsPredicate, callback: (Map<ClassMethod, Int>?, ResponseResult) -> Unit) {
        require(agents.isNotEmpty())

        val subtype: Byte = 2 // by application and agents
        val requestId = generateRequestId()
        val reqSize = 36 + agents.size * Long.SIZE_BYTES

        val buffer = DatabaseQuery.TOP_METHODS.encode(requestId, reqSize)
        buffer.put(subtype)
        buffer.putLong(application.value)
        buffer.putShort(agents.size.toShort())
        for (it in agents) {
            buffer.putLong(it.value)
        }
        buffer.putTimeRange(timeRange)
        buffer.putDurationRange(durationRange)
        buffer.put(by.rawValue)

        handleTopMethods(buffer, requestId, callback)
    }

    /**
     * Subtype 1: the same fields as above without the agent count and ids, which is 34 bytes.
     */
    override fun findTopMethods(application: Application.Id, timeRange: TimeRange, durationRange: DurationRange, by: TopMethodsPredicate, callback: (Map<ClassMethod, Int>?, ResponseResult) -> Unit) {

        val subtype: Byte = 1 // by application

        val requestId = generateRequestId()
        val reqSize = 34

        val buffer = DatabaseQuery.TOP_METHODS.encode(requestId, reqSize)
        buffer.put(subtype)
        buffer.putLong(application.value)
        buffer.putTimeRange(timeRange)
        buffer.putDurationRange(durationRange)
        buffer.put(by.rawValue)

        handleTopMethods(buffer, requestId, callback)
    }

    /**
     * Both findTopMethods variants send here and share one reply closure.
     */
    private fun handleTopMethods(request: ByteBuffer, requestId: Long, callback: (Map<ClassMethod, Int>?, ResponseResult) -> Unit) {
        link.service(request, requestId, callback, ServerConnectionHandleTopMethodsClosure)
    }

    /**
     * The payload is the agent id, the time range, then the peer address as a length-prefixed
     * string, giving 26 + address bytes. The reply is decoded inline through
     * handleNetUsageResponse, using the same time range.
     */
    override fun readAgentNetUsage(peerAddress: String, timeRange: TimeRange, agentId: AgentId, callback: (List<Throughput>?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val bytes = peerAddress.toByteArray(charset("UTF-8"))
        val reqSize = 26 + bytes.size
        val buffer = DatabaseQuery.NET_USAGE_AGENT.encode(requestId, reqSize)
        buffer.putLong(agentId.id)
        buffer.putTimeRange(timeRange)
        buffer.putString(peerAddress)
        link.service(buffer, requestId, callback) { bb -> handleNetUsageResponse(timeRange, bb) }
    }

    /**
     * Local address is written before remote, even though the parameters are in the other order.
     * Two prefixes and the 24 fixed bytes give 28 plus both address lengths.
     */
    override fun readPeerNetUsage(application: Application.Id, timeRange: TimeRange, remoteAddress: String, localAddress: String, callback: (List<Throughput>?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val reqSize = 28 + remoteAddress.toByteArray(charset("UTF-8")).size + localAddress.toByteArray(charset("UTF-8")).size
        val buffer = DatabaseQuery.NET_USAGE_PEER.encode(requestId, reqSize)
        buffer.putLong(application.value)
        buffer.putTimeRange(timeRange)
        buffer.putString(localAddress)
        buffer.putString(remoteAddress)
        link.service(buffer, requestId, callback) { bb -> handleNetUsageResponse(timeRange, bb) }
    }

    /**
     * Returns one entry for each time bucket in the range, including buckets with no data. The
     * first long of the reply is the bucket width. Records follow, each holding a timestamp and
     * inbound and outbound longs, and each record sets the bucket its timestamp falls into. The
     * width must be nonzero.
     */
    private fun handleNetUsageResponse(timeRange: TimeRange, bb: ByteBuffer): List<Throughput> {

        val timeWidth = bb.long
        // Both range ends are rounded down to a multiple of the width. Example: width 60000, range
        // 125000..310000 gives start 120000, end 300000, and 1 + 180000/60000 = 4 buckets.
        val timeStart = timeWidth * (timeRange.from / timeWidth)
        val timeEnd = timeWidth * (timeRange.to / timeWidth)
        val count = 1 + (timeEnd - timeStart) / timeWidth
        // Buckets start with zero traffic. Any bucket that gets no record stays at zero in the
        // result.
        val throughputs: Array<Throughput> = Array(count.toInt()) { Throughput(timeStart + it * timeWidth, 0, 0) }
        while (bb.hasRemaining()) {
            val tstamp: Long = bb.long
            val inbound = bb.long
            val outbound = bb.long
            // Chooses the bucket for a record. In the example above, a record stamped 250000 goes
            // to index (250000 − 120000) / 60000 = 2. A timestamp must fall within the bucket
            // range for its index to exist. When two records hit the same bucket, the later one
            // overwrites the earlier.
            val index = ((tstamp - timeStart) / timeWidth).toInt()
            throughputs[index].inbound = inbound
            throughputs[index].outbound = outbound
        }
        return throughputs.toList()
    }

    /**
     * The request has no body. The closure decodes the reply into a Double and Long pair.
     */
    override fun getStorageSize(callback: (Pair<Double, Long>?, ResponseResult) -> Unit) {
        val requestId = generateRequestId()
        val request = DatabaseQuery.STORAGE_SIZE.encode(requestId, 0)
        link.service(request, requestId, callback, ServerConnectionGetStorageSizeClosure)
    }
}

// Reads one group statistics record of a method executions group response.
internal fun readGroupStats(bb: ByteBuffer): ExecutionGroup.GroupStats {
    // Reads 52 bytes in a fixed order: two longs, five ints, two longs. The duration fields come
    // off the buffer as median then mean, but are passed to GroupStats as mean then median.
    // Reordering either side would mix up the two values.
    with(bb) {
        val totalCalls: Long = this.long
        val totalErrors = this.long
        val medDuration = int
        val meanDuration = int
        val stdDevDuration = int
        val minDuration = int
        val maxDuration = int
        val minTime = this.long
        val maxTime = this.long
        return ExecutionGroup.GroupStats(totalCalls, totalErrors,
            meanDuration, medDuration,
            stdDevDuration, minDuration,
            maxDuration, TimeRange(minTime, maxTime))
    }
}
