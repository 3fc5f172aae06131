/*
 * Declares the client's operations against the server: profile, application, user, license and
 * setting management, direct queries to agents, fault and exception-alias handling, and searches
 * over recorded data. Most operations are asynchronous and report through a callback that takes a
 * nullable result and a ResponseResult. A few return a value directly or return nothing:
 * readProfilesInfo, readApplications, and the profile, application and agent-toggle calls.
 * Callbacks differ in whether the ResponseResult is nullable, so each signature has to be matched
 * exactly.
 */
package com.gardedor.ws.server

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.api.AgentId
import com.gardedor.api.SymbolType
import com.gardedor.common.ClassLoaderInstrumentStatus
import com.gardedor.common.SocketLink
import com.gardedor.common.ThreadDump
import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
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
import com.gardedor.ws.model.Symbol
import com.gardedor.ws.model.User
import com.gardedor.ws.types.DurationRange
import com.gardedor.ws.types.ParameterCondition
import com.gardedor.ws.types.TimeRange
import java.util.UUID

interface ServerConnectionApi {
	fun testRegex(regex: String, sample: String, callback: (String?, ResponseResult?) -> Unit)
	/**
	 * These three update overloads and the profile calls that follow have no callback. The caller
	 * gets no outcome for them through this interface.
	 */
	fun update(profile: Profile, cinfo: ProfileInfo)
	fun update(label: String, profileId: UUID)
	fun update(application: Application, profileId: UUID)
	/**
	 * The second profile in the pair may be null on its own, and the whole pair may also be null.
	 */
	fun readProfileDefinitions(profileId: UUID, callback: (Pair<Profile, Profile?>?, ResponseResult?) -> Unit)
	fun readProfilesInfo(): List<ProfileInfo>
	fun activateProfile(profileId: UUID)
	fun deactivateProfile(profileId: UUID)
	fun create(profile: Profile, cinfo: ProfileInfo)
	fun deleteProfile(profileId: UUID)
	/**
	 * Agent-directed calls address a live agent by ApplicationInstance.ConnectionId. The search
	 * calls further down instead filter by ApplicationInstance.Id.
	 */
	fun activateHotMethods(agentId: ApplicationInstance.ConnectionId, enable: Boolean)
	fun switchAgentLoggerLevel(agentId: ApplicationInstance.ConnectionId, level: AbstractLoggerLevel)
	fun pullJMXBeans(agentId: ApplicationInstance.ConnectionId, callback: (List<String>?, ResponseResult?) -> Unit)
	fun pullAgentPackages(agentId: ApplicationInstance.ConnectionId, callback: (String?, ResponseResult?) -> Unit)
	fun pullRecentLog(agentId: ApplicationInstance.ConnectionId, callback: (String?, ResponseResult?) -> Unit)
	/**
	 * The class content is delivered as a raw byte array keyed by the given class name.
	 */
	fun pullClassBytes(
		agentId: ApplicationInstance.ConnectionId,
		classname: String,
		callback: (ByteArray?, ResponseResult?) -> Unit
	)
	fun pullHotMethods(
		agentId: ApplicationInstance.ConnectionId,
		callback: (HotMethodsResult?, ResponseResult?) -> Unit
	)
	fun pullAgentClassloaders(
		agentId: ApplicationInstance.ConnectionId,
		callback: (Map<String, ClassLoaderInstrumentStatus>?, ResponseResult?) -> Unit
	)
	fun pullAgentSystemProperties(agentId: ApplicationInstance.ConnectionId, callback: (String?, ResponseResult?) -> Unit)
	fun pullThreadsData(agent: ApplicationInstance.ConnectionId, callback: (ThreadDump?, ResponseResult?) -> Unit)
	fun readApplications(): List<Application>
	/**
	 * Each Application maps to an Int. Here, and in several later callbacks, the ResponseResult
	 * parameter is non-null.
	 */
	fun updateLicenseMap(
		map: Map<Application, Int>,
		licenseId: String,
		callback: (License?, ResponseResult) -> Unit
	)
	fun readLicenseMap(callback: (Pair<License, Map<Application, Int>>?, ResponseResult) -> Unit)
	fun readUsers(callback: (List<User>?, ResponseResult) -> Unit)
	fun create(user: User, password: String, callback: (Boolean?, ResponseResult?) -> Unit)
	fun update(user: User, callback: (Boolean?, ResponseResult) -> Unit)
	fun delete(user: User, callback: (Boolean?, ResponseResult) -> Unit)
	fun updateUserPassword(username: String, password: String, callback: (Boolean?, ResponseResult?) -> Unit)
	fun readSettings(callback: (Map<ServerSetting, String>?, ResponseResult?) -> Unit)
	fun updateSettings(settings: Map<ServerSetting, String>, callback: (Any?, ResponseResult?) -> Unit)
	fun updateLicense(encryptedLicenseData: ByteArray, callback: (String?, ResponseResult) -> Unit)
	fun getStorageSize(callback: (Pair<Double, Long>?, ResponseResult) -> Unit)
	fun getNetActivitySummary(
		application: Application,
		timeRange: TimeRange,
		callback: (Map<AgentId, List<SocketLink>>?, ResponseResult?) -> Unit
	)
	/**
	 * Because symbolsId defaults to null, a call with only a trailing lambda resolves to this
	 * overload. The other overload always needs a SymbolType.
	 */
	fun findSymbols(symbolsId: Set<Symbol.Id>? = null, callback: (List<Symbol>?, ResponseResult?) -> Unit)
	fun findSymbols(type: SymbolType, callback: (List<Symbol>?, ResponseResult?) -> Unit)
	fun getSymbolsRelations(callback: (List<ClassMethodId>?, ResponseResult) -> Unit)
	/**
	 * The params condition is nullable here, but findMethodExecutionsGroup requires one.
	 */
	fun findMethodExecutions(
		application: Application,
		timeRange: TimeRange,
		classId: Symbol.Id,
		methodId: Symbol.Id,
		params: ParameterCondition?,
		callback: (Map<ApplicationInstance, List<MethodExecution>>?, ResponseResult) -> Unit
	)
	fun findMethodExecutionsGroup(
		application: Application,
		timeRange: TimeRange,
		classId: Symbol.Id,
		methodId: Symbol.Id,
		params: ParameterCondition,
		callback: (List<ExecutionGroup>?, ResponseResult) -> Unit
	)
	/**
	 * The agents set may be null, whereas the findTopExceptions and findTopMethods overloads that
	 * take agents require a non-null set.
	 */
	fun findEntryPoints(
		application: Application,
		agents: Set<ApplicationInstance.Id>?,
		timeRange: TimeRange,
		durationRange: DurationRange,
		parameterPredicate: ParameterCondition?,
		deepSearch: Boolean,
		callback: (List<EntryPoint>?, ResponseResult) -> Unit
	)
	fun findEntryPointsByException(
		application: Application.Id,
		exceptionId: Symbol.Id,
		timeRange: TimeRange,
		callback: (List<EntryPoint>?, ResponseResult) -> Unit
	)

	fun findKVMetrics(
		timeRange: TimeRange,
		application: Application, key: Symbol.Id,
		callback: (List<Invocation>?, ResponseResult) -> Unit
	)

	fun getEntryPointExecutionStack(rc: EntryPoint, callback: (Unit?, ResponseResult?) -> Unit)
	/**
	 * This overload takes no agent set; the next one adds a required set of
	 * ApplicationInstance.Id.
	 */
	fun findTopExceptions(
		application: Application,
		timeRange: TimeRange,
		durationRange: DurationRange,
		fromRootCalls: Boolean,
		callback: (List<TopException>?, ResponseResult) -> Unit
	)
	fun findTopExceptions(
		application: Application,
		agents: Set<ApplicationInstance.Id>,
		timeRange: TimeRange,
		durationRange: DurationRange,
		fromRootCalls: Boolean,
		callback: (List<TopException>?, ResponseResult) -> Unit
	)
	/**
	 * This takes Application.Id rather than an Application and returns each ClassMethod with an
	 * Int. The overload below adds an agent set.
	 */
	fun findTopMethods(
		application: Application.Id,
		timeRange: TimeRange,
		durationRange: DurationRange,
		by: TopMethodsPredicate,
		callback: (Map<ClassMethod, Int>?, ResponseResult) -> Unit
	)
	fun findTopMethods(
		application: Application.Id,
		agents: Set<ApplicationInstance.Id>,
		timeRange: TimeRange,
		durationRange: DurationRange,
		by: TopMethodsPredicate,
		callback: (Map<ClassMethod, Int>?, ResponseResult) -> Unit
	)
	/**
	 * For each instance the list holds nullable GridCell entries, so consumers must handle null
	 * cells.
	 */
	fun getCallsGrid(
		application: Application,
		sectionsCnt: Int,
		timeRange: TimeRange,
		durWidthMillis: Int,
		callback: (Map<ApplicationInstance, List<GridCell?>>?, ResponseResult?) -> Unit
	)
	fun findExceptionOccurrences(
		application: Application.Id,
		exceptionId: Symbol.Id,
		timeRange: TimeRange,
		durationRange: DurationRange,
		callback: (List<Invocation>?, ResponseResult) -> Unit
	)
	/**
	 * The result pairs a Long with a list of stack trace strings.
	 */
	fun getExceptionStackTraces(
		application: Application.Id,
		exceptionId: Symbol.Id,
		timeRange: TimeRange,
		callback: (Pair<Long, List<String>>?, ResponseResult) -> Unit
	)
	/**
	 * The result pairs an Int with the list of IndexSection entries.
	 */
	fun getIndex(
		application: Application,
		timeRange: TimeRange,
		sectionsCnt: Int,
		callback: (Pair<Int, List<IndexSection>>?, ResponseResult) -> Unit
	)
	/**
	 * One method covers both directions: true subscribes and false unsubscribes. The outcome
	 * arrives as a Boolean.
	 */
	fun subscribeToOnlineData(subscribe: Boolean, callback: (Boolean?, ResponseResult) -> Unit)
	fun create(faultSetting: FaultSetting, callback: (FaultSetting?, ResponseResult?) -> Unit)
	fun readFaultSettings(callback: (List<FaultSetting>?, ResponseResult) -> Unit)
	fun readFaultEvents(application: Application.Id, callback: (List<FaultEvent>?, ResponseResult) -> Unit)
	/**
	 * Fault events can be deleted either for an application or, with the next overload, for a
	 * fault UUID.
	 */
	fun deleteFaultEvents(application: Application.Id, callback: (Boolean?, ResponseResult?) -> Unit)
	fun deleteFaultEvents(faultId: UUID, callback: (Boolean?, ResponseResult?) -> Unit)
	fun readExceptionAliases(callback: (Map<String, String>?, ResponseResult) -> Unit)
	fun deleteExceptionAlias(exceptionClass: String, callback: (Unit?, ResponseResult) -> Unit)
	fun createExceptionAlias(
		exceptionClass: String,
		exceptionAlias: String,
		callback: (Unit?, ResponseResult) -> Unit
	)
	/**
	 * Both the previous and the new exception class are passed, so a rename sends the old key
	 * along with the new one and the alias.
	 */
	fun updateExceptionAlias(
		previousExceptionClass: String,
		exceptionClass: String,
		exceptionAlias: String,
		callback: (Unit?, ResponseResult) -> Unit
	)
	/**
	 * Both net-usage reads return a list of Throughput samples. One is selected by agent and peer
	 * address, the other by application plus remote and local address.
	 */
	fun readAgentNetUsage(
		peerAddress: String,
		timeRange: TimeRange,
		agentId: AgentId,
		callback: (List<Throughput>?, ResponseResult) -> Unit
	)
	fun readPeerNetUsage(
		application: Application.Id,
		timeRange: TimeRange,
		remoteAddress: String,
		localAddress: String,
		callback: (List<Throughput>?, ResponseResult) -> Unit
	)
}
