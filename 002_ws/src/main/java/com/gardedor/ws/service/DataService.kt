/*
 * Client-side access to a remote monitoring server: `authenticate` opens a connection and keeps it
 * in `serverConnection`, and every query then runs against that connection through `runQuery`. The
 * two download methods run on the calling thread and return their result directly. Most other
 * methods go through `async`, which hands a closure object to a daemon thread pool, and the
 * closure reports back through the caller's callback. Several methods first create an empty list,
 * map or `AtomicReference` and pass it into the closure along with the callback. `authenticate`
 * must have succeeded before any query, or the connection check throws `IllegalStateException`.
 */
package com.gardedor.ws.service

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.api.AgentId
import com.gardedor.api.SymbolType
import com.gardedor.common.ClassLoaderInstrumentStatus
import com.gardedor.common.SocketLink
import com.gardedor.common.ThreadDump
import com.gardedor.ws.Session
import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.ApplicationInstance.ConnectionId
import com.gardedor.ws.model.EntryPoint
import com.gardedor.ws.model.FaultEvent
import com.gardedor.ws.model.FaultSetting
import com.gardedor.ws.model.GridCell
import com.gardedor.ws.model.HotMethodsResult
import com.gardedor.ws.model.License
import com.gardedor.ws.model.MethodExecution
import com.gardedor.ws.model.Profile
import com.gardedor.ws.model.ProfileInfo
import com.gardedor.ws.model.ServerSetting
import com.gardedor.ws.model.SuperProfile
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.model.User
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.server.ClassMethod
import com.gardedor.ws.server.ClassMethodId
import com.gardedor.ws.server.ExecutionGroup
import com.gardedor.ws.server.IndexSection
import com.gardedor.ws.server.Invocation
import com.gardedor.ws.server.ServerConnectionApi
import com.gardedor.ws.server.Throughput
import com.gardedor.ws.server.TopException
import com.gardedor.ws.server.TopMethodsPredicate
import com.gardedor.ws.server.openRemoteConnection
import com.gardedor.ws.types.DurationRange
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.types.TimeRange

import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

import javafx.application.Platform

class DataService {

  /**
   * Stays null until `authenticate` succeeds; `runQuery` reads it once per call.
   */
  private var serverConnection: ServerConnectionApi? = null

  /**
   * A cached pool starts threads on demand and reuses idle ones, so the number of concurrent
   * requests is not capped. Daemon threads do not keep the JVM alive at shutdown, and each name
   * carries the thread id to tell workers apart in dumps.
   */
  private val pool = Executors.newCachedThreadPool { r ->
    Executors.defaultThreadFactory().newThread(r).apply {
      name = "DataService worker<${this.id}>"
      isDaemon = true
    }
  }

  // Runs the block against the open connection; failures are logged and rethrown.
  private fun <T, R> runQuery(receiver: T, block: (ServerConnectionApi) -> R): R {
    // Copied to a local `val` because a mutable property cannot be smart-cast after `check`. The
    // copy also keeps one connection for the whole call even if `authenticate` replaces the field
    // meanwhile.
    val mconn = serverConnection
    check(mconn != null)
    // Any exception from the block is logged through `severe` and then rethrown unchanged by
    // `getOrThrow`, so callers still see the failure.
    return receiver.runCatching { block(mconn) }.onFailure { severe(exception = it) }.getOrThrow()
  }

  /**
   * `runQuery` wraps only the submission to the pool, so the connection check runs on the caller's
   * thread before anything is queued. Anything the closure throws later on the worker thread is
   * outside that `runCatching`.
   */
  private fun async(execute: ServerConnectionApi.() -> Unit) = runQuery(this) { pool.execute { it.execute() } }


  fun authenticate(host: String, port: Int, username: String, password: String) {
    // Replaces any earlier connection. If `openRemoteConnection` throws, the assignment never
    // happens and the previous value stays.
    serverConnection = openRemoteConnection(host, port, username, password, DataServiceAuthenticateClosure)
  }


  /**
   * Blocks the calling thread until the server answers, unlike the callback-based methods below.
   */
  fun downloadProfiles(): List<SuperProfile> = runQuery(this, DataServiceDownloadProfilesClosure)

  fun downloadApplications(): List<Application> = runQuery(this, DataServiceDownloadApplicationsClosure)

  /**
   * Both callbacks are handed to the closure, which decides which one runs.
   */
  fun downloadProfile(uuid: UUID, loadedCallback: (Profile?, Profile) -> Unit, onError: () -> Unit) = async(DataServiceDownloadProfileClosure(uuid, onError, loadedCallback))

  @Suppress("unused")
  fun switchLoggerLevel(agent: WSAgent, l: AbstractLoggerLevel) = async(DataServiceSwitchLoggerLevelClosure(agent, l))

  fun updateProfileLabel(label: String, profileId: UUID, onEnd: () -> Unit) = async(DataServiceUpdateProfileLabelClosure(label, profileId, onEnd))

  fun updateProfileApplication(app: Application, profileId: UUID, onEnd: () -> Unit) = async(DataServiceUpdateProfileApplicationClosure(app, profileId, onEnd))

  fun createOrUpdate(profile: Profile, cinfo: ProfileInfo, isPersisted: Boolean, cback: (Boolean) -> Unit) = async(DataServiceCreateOrUpdateClosure(isPersisted, profile, cinfo, cback))

  fun updateActivation(profileId: UUID, activate: Boolean, cback: (Boolean) -> Unit) = async(DataServiceUpdateActivationClosure(activate, profileId, cback))

  /**
   * Needs no server connection, since the file is parsed locally on a pool thread. A parse failure
   * is logged and becomes null, so `onComplete` always runs, on the JavaFX application thread via
   * `Platform.runLater`.
   */
  fun importProfile(input: File, label: String, onComplete: (SuperProfile?) -> Unit) {
    pool.execute {
      val sc = runCatching { SuperProfile(Profile(input), "$label (imported)") }.onFailure { severe(exception = it) }.getOrNull()
      Platform.runLater { onComplete(sc) }
    }
  }

  fun pullHotMethods(agentId: ConnectionId, cback: (HotMethodsResult) -> Unit) = async(DataServicePullHotMethodsClosure(agentId, cback))

  @Suppress("unused")
  fun enableHotMethods(agentId: ConnectionId, enable: Boolean) = async(DataServiceEnableHotMethodsClosure(agentId, enable))

  fun removeProfile(profileId: UUID, cback: (Boolean) -> Unit) = async(DataServiceRemoveProfileClosure(profileId, cback))

  fun pullSystemProperties(agentId: ConnectionId, cback: (String) -> Unit) = async(DataServicePullSystemPropertiesClosure(agentId, cback))

  fun pullRecentLog(agentId: ConnectionId, cback: (String) -> Unit) = async(DataServicePullRecentLogClosure(agentId, cback))

  fun pullAgentPackages(agent: ConnectionId, cback: (String) -> Unit) = async(DataServicePullAgentPackagesClosure(agent, cback))

  fun pullAgentClassLoaders(agentId: ConnectionId, cback: (Map<String, ClassLoaderInstrumentStatus>) -> Unit) = async(DataServicePullAgentClassLoadersClosure(agentId, cback))

  fun pullClassBytes(agentId: ConnectionId, className: String, cback: (ByteArray) -> Unit) = async(DataServicePullClassBytesClosure(agentId, className, cback))

  fun pullJMX(agentId: ConnectionId, cback: (List<String>) -> Unit) = async(DataServicePullJMXClosure(agentId, cback))

  fun dumpThreadsData(a: WSAgent, callback: (ThreadDump) -> Unit) {
    // `require` throws `IllegalArgumentException` for a `FREE_AGENT` agent before any work is
    // queued.
    require(a.agent.type != AgentId.AgentType.FREE_AGENT)
    async(DataServiceDumpThreadsDataClosure(a, callback))
  }

  fun pullSymbols(symbolType: SymbolType, callback: (ResponseResult, List<Symbol>) -> Unit) = async(DataServicePullSymbolsClosure(symbolType, callback))

  fun pullAllSymbols() = async(DataServicePullAllSymbolsClosure)

  /**
   * With the default null, a call such as `pullSymbols { r, s -> }` resolves to this overload
   * rather than the `SymbolType` one. The null set is passed to the closure as is.
   */
  fun pullSymbols(symbolsId: Set<Symbol.Id>? = null, callback: (ResponseResult, List<Symbol>) -> Unit) = async(DataServicePullSymbolsClosure2(symbolsId, callback))

  fun pullRelatedSymbols(callback: (ResponseResult, Set<ClassMethodId>) -> Unit) = async(DataServicePullRelatedSymbolsClosure(callback))


  fun pullMethodExecutionsGroup(application: Application, timeRange: TimeRange, clazz: Symbol.Id, method: Symbol.Id, parameters: ParameterCondition, callback: (ResponseResult, List<ExecutionGroup>) -> Unit) = async(DataServicePullMethodExecutionsGroupClosure(application, timeRange, clazz, method, parameters, callback))

  fun pullMethodExecutions(application: Application, timeRange: TimeRange, clazz: Symbol.Id, method: Symbol.Id, params: ParameterCondition? = null, callback: (ResponseResult, Map<ApplicationInstance.Id, List<MethodExecution>>) -> Unit) = async(DataServicePullMethodExecutionsClosure(application, timeRange, clazz, method, params, callback))

  /**
   * A fresh result list is made on each call, so concurrent requests never share one accumulator.
   * Null `agents` and the `UNBOUNDED` duration range are passed on unchanged.
   */
  fun pullEntryPoints(application: Application, agents: Set<ApplicationInstance.Id>? = null, timeRange: TimeRange, durationRange: DurationRange = DurationRange.UNBOUNDED, params: ParameterCondition? = null, deepSearch: Boolean = false, callback: (ResponseResult, List<EntryPoint>) -> Unit) {
    val result = mutableListOf<EntryPoint>()
    async(DataServicePullEntryPointsClosure(application, agents, timeRange, durationRange, params, deepSearch, result, callback))
  }

  fun pullAffectedEntryPoints(application: Application, timeRange: TimeRange, exceptionId: Symbol.Id, callback: (ResponseResult, List<EntryPoint>) -> Unit) {
    val result = mutableListOf<EntryPoint>()
    async(DataServicePullAffectedEntryPointsClosure(application, exceptionId, timeRange, result, callback))
  }

  /**
   * Short-circuits when details are already loaded.
   */
  fun pullRootCallDetails(rc: EntryPoint, callback: () -> Unit) {
    // A non-null `invokees` means the root has been expanded. The callback then runs right away on
    // the caller's thread and no request is sent.
    if (rc.root.invokees != null) {
      callback()
      return
    }
    // The closure receives this service as well, so it can call back into it.
    async(DataServicePullRootCallDetailsClosure(rc, callback, this))
  }

  fun pullTopExceptions(application: Application, agents: Set<ApplicationInstance.Id>? = null, timeRange: TimeRange, durationRange: DurationRange, fromRootCalls: Boolean, callback: (ResponseResult, List<TopException>) -> Unit) {
    // The per-call list is filled by the closure and is not read here.
    val list = mutableListOf<TopException>()
    async(DataServicePullTopExceptionsClosure(agents, application, timeRange, durationRange, fromRootCalls, list, callback))
  }


  /**
   * `sectionCnt` and `durWidthMillis` pass straight through to the closure. The map is keyed by
   * application instance and starts empty on each call.
   */
  fun pullCallsGrid(timeRange: TimeRange, application: Application, sectionCnt: Int, durWidthMillis: Int, callback: (ResponseResult, Map<ApplicationInstance, List<GridCell>>) -> Unit) {
    val result = mutableMapOf<ApplicationInstance, List<GridCell>>()
    async(DataServicePullCallsGridClosure(application, sectionCnt, timeRange, durWidthMillis, result, callback))
  }

  fun pullExceptionOccurrences(applicationId: Application.Id, exceptionId: Symbol.Id, range: TimeRange, durRange: DurationRange, callback: (ResponseResult, List<Invocation>) -> Unit) {
    // A new invocations list for each call, so overlapping requests do not mix their results.
    val invocations = mutableListOf<Invocation>()
    async(DataServicePullExceptionOccurrencesClosure(applicationId, exceptionId, range, durRange, invocations, callback))
  }

  fun pullKV(timeRange: TimeRange, application: Application, key: Symbol.Id, callback: (ResponseResult, List<Invocation>) -> Unit) {
    // Same accumulator pattern as `pullExceptionOccurrences`, with a separate list for each
    // request.
    val invocations = mutableListOf<Invocation>()
    async(DataServicePullKVClosure(timeRange, application, key, invocations, callback))
  }

  fun pullIndex(timeRange: TimeRange, application: Application, sectionsCnt: Int, callback: (ResponseResult, Pair<Int, List<IndexSection>>) -> Unit) {
    val indices = mutableListOf<IndexSection>()
    // Holds a nullable count that starts at 0 and is shared with the closure. The closure combines
    // it with `indices` into the `Pair` the callback receives.
    val agentsCnt = AtomicReference<Int?>(0)
    async(DataServicePullIndexClosure(application, timeRange, sectionsCnt, callback, agentsCnt, indices))
  }

  /**
   * The closure builds the `Pair<Long, List<String>>` the callback receives. This method only
   * forwards the arguments.
   */
  fun getExceptionStackTraces(application: Application, exceptionId: Symbol.Id, timeRange: TimeRange, callback: (ResponseResult, Pair<Long, List<String>>) -> Unit) = async(DataServiceGetExceptionStackTracesClosure(application, exceptionId, timeRange, callback))

  fun pullAllUsers(callback: (ResponseResult, MutableList<User>) -> Unit) = async(DataServicePullAllUsersClosure(callback))

  fun addNewUser(user: User, password: String, callback: (ResponseResult, Boolean) -> Unit) = async(DataServiceAddNewUserClosure(user, password, callback))

  fun deleteUser(user: User, callback: (ResponseResult, Boolean) -> Unit) = async(DataServiceDeleteUserClosure(user, callback))

  fun updateUser(user: User, callback: (ResponseResult, Boolean) -> Unit) = async(DataServiceUpdateUserClosure(user, callback))

  fun updateUserPassword(username: String, password: String, callback: (ResponseResult, Boolean) -> Unit) = async(DataServiceUpdateUserPasswordClosure(username, password, callback))

  fun getServerSettings(callback: (ResponseResult, Map<ServerSetting, String>) -> Unit) = async(DataServiceGetServerSettingsClosure(callback))

  fun getLicenseMapping(callback: (ResponseResult, Pair<License, Map<Application, Int>>?) -> Unit) = async(DataServiceGetLicenseMappingClosure(callback))

  fun registerLicense(encryptedLicenseData: ByteArray, callback: (ResponseResult, String) -> Unit) {
    // `Session.user` is read on the caller's thread. A user without `ADMIN` gets an
    // `IllegalArgumentException`, and nothing is queued.
    require((Session.user.get()).hasPermission(User.Permission.ADMIN))
    async(DataServiceRegisterLicenseClosure(encryptedLicenseData, callback))
  }

  /**
   * The default argument is evaluated on each call, so it takes whatever license `Session` holds
   * at that moment.
   */
  fun uploadLicenseMapping(map: Map<Application, Int>, license: License = Session.license.get(), callback: (ResponseResult, License?) -> Unit) = async(DataServiceUploadLicenseMappingClosure(map, license, callback))

  fun uploadServerSettings(settings: Map<ServerSetting, String>, callback: (ResponseResult, Boolean) -> Unit) = async(DataServiceUploadServerSettingsClosure(settings, callback))


  fun validateRegularExpression(regex: String, sampleText: String, callback: (ResponseResult, String) -> Unit) {
    // `check` throws `IllegalStateException` when either string is empty or only whitespace, for
    // example `"  "`, before anything reaches the server.
    check(regex.isNotBlank())
    check(sampleText.isNotBlank())
    async(DataServiceValidateRegularExpressionClosure(regex, sampleText, callback))
  }

  /**
   * A single Boolean chooses between subscribing and unsubscribing.
   */
  fun subscribeToOnlineDataService(subscribe: Boolean, callback: (ResponseResult, Boolean) -> Unit) = async(DataServiceSubscribeToOnlineDataServiceClosure(subscribe, callback))


  /**
   * The callback gets a `FaultSetting` back from the closure, which may differ from the `alert`
   * passed in.
   */
  fun saveFaultSetting(alert: FaultSetting, callback: (ResponseResult, FaultSetting) -> Unit) = async(DataServiceSaveFaultSettingClosure(alert, callback))

  fun getAllFaultSettings(callback: (ResponseResult, List<FaultSetting>) -> Unit) = async(DataServiceGetAllFaultSettingsClosure(callback))

  @Suppress("unused")
  fun getAllAlertEvents(appId: Application.Id, callback: (ResponseResult, List<FaultEvent>) -> Unit) = async(DataServiceGetAllAlertEventsClosure(appId, callback))

  @Suppress("unused")
  fun deleteAlertEvent(faultId: UUID) = async(DataServiceDeleteAlertEventClosure(faultId))

  @Suppress("unused")
  fun deleteApplicationAlertEvents(appId: Application.Id) = async(DataServiceDeleteApplicationAlertEventsClosure(appId))


  fun getAllExceptionAliases(callback: (ResponseResult, Map<String, String>) -> Unit) = async(DataServiceGetAllExceptionAliasesClosure(callback))

  /**
   * The three alias changes are fire-and-forget. Their explicit `Unit` return types match what
   * `async` already returns.
   */
  fun deleteExceptionAlias(exceptionClass: String): Unit = async(DataServiceDeleteExceptionAliasClosure(exceptionClass))

  fun saveExceptionAlias(exceptionClass: String, exceptionAlias: String): Unit = async(DataServiceSaveExceptionAliasClosure(exceptionClass, exceptionAlias))

  /**
   * The old class name is passed so the closure can find the existing alias before applying the
   * new class and alias.
   */
  fun updateExceptionAlias(oldExceptionClass: String, exceptionClass: String, exceptionAlias: String): Unit = async(DataServiceUpdateExceptionAliasClosure(oldExceptionClass, exceptionClass, exceptionAlias))


  /**
   * The callback receives a `Pair<Double, Long>` built by the closure.
   */
  fun pullDatabaseSize(callback: (ResponseResult, Pair<Double, Long>) -> Unit) = async(DataServicePullDatabaseSizeClosure(callback))

  /**
   * Null `agents` is forwarded unchanged. The `by` predicate decides which measure fills the `Int`
   * counts in the result map.
   */
  fun findTopMethods(application: Application, agents: Set<ApplicationInstance.Id>? = null, timeRange: TimeRange, durationRange: DurationRange, by: TopMethodsPredicate, callback: (ResponseResult, Map<ClassMethod, Int>) -> Unit) = async(DataServiceFindTopMethodsClosure(agents, application, timeRange, durationRange, by, callback))


  fun getNetActivity(application: Application, timeRange: TimeRange, callback: (ResponseResult, Map<AgentId, List<SocketLink>>) -> Unit) = async(DataServiceGetNetActivityClosure(application, timeRange, callback))

  /**
   * The arguments reach the closure in a different order than in this signature, so keep both in
   * step when editing either.
   */
  fun getAgentNetUsage(agentId: AgentId, timeRange: TimeRange, peerAddress: String, callback: (ResponseResult, List<Throughput>) -> Unit) = async(DataServiceGetAgentNetUsageClosure(peerAddress, timeRange, agentId, callback))

  /**
   * Both socket endpoints are passed as plain strings, and this method does not check them.
   */
  fun getPeerNetUsage(application: Application, timeRange: TimeRange, remoteAddress: String, localAddress: String, callback: (ResponseResult, List<Throughput>) -> Unit) = async(DataServiceGetPeerNetUsageClosure(application, timeRange, remoteAddress, localAddress, callback))

}
