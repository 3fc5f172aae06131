/*
 * Keeps a registry of connected agents keyed by connection id, plus instance and application maps,
 * and a WSAgent per connection that holds the JavaFX properties and chart series shown for one
 * agent. addAgentIfAbsent or storeAgent put an agent in the registry, and the find functions scan
 * its values. Each status report goes through WSAgent.updateState, which fills the properties,
 * derives throughput, uptime and saturation, and appends chart points only while the agent's tab
 * is open. removeAgentConnection takes the agent out again, detaches it from its profile and marks
 * it disconnected. The three maps are concurrent and shared by every function here.
 */
package com.gardedor.ws.model

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.api.AgentId
import com.gardedor.common.JavaPlatform
import com.gardedor.common.JvmVersion
import com.gardedor.core.BaseAgentState
import com.gardedor.ws.Session
import com.gardedor.ws.configurationsRegistry
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.extensions.string
import com.gardedor.ws.extensions.toElapsedTime
import com.gardedor.ws.fdbc.Agent
import com.gardedor.ws.misc.randomColor
import com.gardedor.ws.profilesRegistry
import com.gardedor.ws.service.info
import com.gardedor.ws.ui.preferences.AppConfiguration
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.agents.AgentsView
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.beans.property.DoubleProperty
import javafx.beans.property.LongProperty
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleLongProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.property.StringProperty
import javafx.collections.FXCollections
import javafx.scene.chart.XYChart.Data
import javafx.scene.paint.Color

/**
 * Keyed by connection id, so lookups by agent id, id or name scan all values and return the first
 * match in iteration order when several connections carry the same instance.
 */
private val CONNECTED_AGENTS = ConcurrentHashMap<ApplicationInstance.ConnectionId, WSAgent>()
val AGENTS = ConcurrentHashMap<ApplicationInstance.Id, ApplicationInstance>()
val APPLICATIONS = ConcurrentHashMap<Application.Id, Application>()
private const val LIVE_DATA_POINTS = 60

/**
 * Registers the agent connection if it is not known yet, storing its instance
 * and application in the registries and adding it to the agents view.
 */
fun addAgentIfAbsent(
  application: Application,
  connectionId: ApplicationInstance.ConnectionId,
  agentState: AgentStateReport
): WSAgent {
  // computeIfAbsent runs the lambda at most once per connection id, so the registry writes, the
  // log line and the view addition happen only for a new connection; putIfAbsent keeps whichever
  // instance and application were stored first for an id.
  return CONNECTED_AGENTS.computeIfAbsent(connectionId) { cid ->
    val agent = agentState.agent
    AGENTS.putIfAbsent(agent.id, agent)
    APPLICATIONS.putIfAbsent(application.id, application)
    info("New agent $agent ($cid) stored in the registry.")

    WSAgent(agent,cid).apply {
      // Adding to the agents view is posted to the JavaFX application thread because a report may
      // arrive on another thread; when no AgentsView is registered under that name, the safe cast
      // yields null and nothing is added.
      Platform.runLater {
        val uiAgents = controllersRegistry[UiMain.VIEW.Agents.baseName] as? AgentsView
        uiAgents?.addToView(this)
      }
    }
  }
}

/**
 * Null when no connected agent has that instance id.
 */
fun findAgentConnectionId(agentId: ApplicationInstance.Id ) = CONNECTED_AGENTS.values.find{ it.agent.id == agentId }?.connectionId
fun connectedAgents() = CONNECTED_AGENTS.values.toList()
fun findAgent(aid: ApplicationInstance.Id ) = CONNECTED_AGENTS.values.find{ it.agent.id == aid }
/**
 * Does nothing more when the connection is unknown; otherwise the agent leaves its profile's
 * attached agents and its connected flag turns false, while AGENTS and APPLICATIONS keep their
 * entries.
 */
fun removeAgentConnection(connId: ApplicationInstance.ConnectionId ) = CONNECTED_AGENTS.remove(connId)?.also {
  it.currentProfile.get()?.attachedAgents?.remove(it)
  it.isConnectedToManager.set(false)
}
// Applications not banned for the current user, sorted by name.
@JvmName("availableApplicationsList")
fun getAvailableApplications() = APPLICATIONS.filterNot {
  // Reads the current session user on each call, so the result follows the latest ban list.
  Session.user.get().bannedApplications.contains(it.key)
}.values.sortedBy { it.name }
/**
 * Recomputed on every read, giving a fresh sorted list each time.
 */
val availableApplications: List<Application> get() = getAvailableApplications()

/* The agents registry as the older generation uses it: the agents the Manager listed at logon, or those a local
 * storage holds, stand in the same registry as the connected ones, the agent id standing for the connection id. */

fun agentsSet(): Set<WSAgent> = CONNECTED_AGENTS.values.toSet()

fun findAgent(agentId: Long) = CONNECTED_AGENTS.values.find { it.id == agentId }

// The agent a name stands for: its identifier or its instance name, of the type when given
fun findAgent(name: String, type: AgentId.AgentType? = null) = CONNECTED_AGENTS.values.find {
  (it.identifier == name || it.name == name) && (type == null || it.agent.type == type)
}

// Agents whose name matches the pattern as the agents combo filters them: a regular expression found in the name
// (none when invalid), or else the name itself
fun findAgentsByPattern(pattern: String, isRegex: Boolean = true): List<WSAgent> {
  // The regex is found anywhere in the name: "db" matches "orders-db-2". The result is sorted by
  // identifier, not by the instance name that was matched.
  val regex = if (isRegex) runCatching { Regex(pattern) }.getOrNull() else null
  return CONNECTED_AGENTS.values
    .filter { if (isRegex) regex?.containsMatchIn(it.name) == true else it.name == pattern }
    .sortedBy { it.identifier }
}

// Stores the agent unless one with its id is known; true when stored
fun storeAgent(agent: WSAgent): Boolean {
  // The check is on the connection id; AGENTS is written only for a new connection, and even then
  // an instance already stored under the same id is kept.
  val stored = CONNECTED_AGENTS.putIfAbsent(agent.connectionId, agent) == null
  if (stored) AGENTS.putIfAbsent(agent.agent.id, agent.agent)
  return stored
}

/**
 * Results of storeAgent are dropped, so agents whose connection is already known are skipped
 * silently.
 */
fun loadAgents(agents: List<WSAgent>) = agents.forEach { storeAgent(it) }

// Time since each agent's last status report
fun updateLastStatusReceivedTimes() {
  // One timestamp serves all agents so their ages are comparable: a report received at 10000 ms
  // read at 13500 ms gives 3500.
  val now = System.currentTimeMillis()
  CONNECTED_AGENTS.values.forEach { it.lastStatusUpdateReceivedAgo.set(now - it.lastStatusUpdateReceived.get()) }
}

// The agents' colours as the preferences hold them
fun updateDefaultColors() = CONNECTED_AGENTS.values.forEach { a ->
  AppConfiguration.agentsDefaultColors[a.id]?.let { a.defaultColor.set(it) }
}

/**
 * Equality and hashing go by the instance alone, while ordering and toString go by its name; two
 * connections of the same instance are equal.
 */
class WSAgent(val agent: ApplicationInstance, val connectionId: ApplicationInstance.ConnectionId) : Comparable<WSAgent> {

    /**
     * Stays "offline" until a second report, since uptime needs a start time from a previous
     * report.
     */
    val uptime = SimpleStringProperty("offline")
    val agentVersion = SimpleStringProperty("none")
    val platform = SimpleObjectProperty<JavaPlatform>(JavaPlatform.UNKNOWN)
    val jvmVersion = SimpleObjectProperty<JvmVersion>(JvmVersion.UNSUPPORTED)
    val connectedFrom = SimpleStringProperty("-")

    val hotMethodsStatus = SimpleBooleanProperty(false)
    val cpuTimeStatus = SimpleBooleanProperty(false)
    val netActivityStatus = SimpleBooleanProperty(false)
    val loggerLevel = SimpleObjectProperty(AbstractLoggerLevel.INFO)

    val startedAt = SimpleLongProperty(0L)

    val callsSent = SimpleLongProperty(0L)
    val callsDropped = SimpleLongProperty(0L)
    val callsSaturation = SimpleDoubleProperty(0.0)
    val dataSent = SimpleLongProperty(0L)
    val currentDataThroughput = SimpleLongProperty(0L)
    val currentFreeMemory = SimpleLongProperty(0L)
    val currentUsedMemory = SimpleLongProperty(0L)
    val configurationUpdated = SimpleLongProperty(0L)
    val currentProfile = SimpleObjectProperty<SuperProfile>()

    /**
     * Gates the chart series and status flags in updateState; changed only by setTabOpened.
     */
    private var tabOpened = false

    /**
     * Starts at creation time, so the age measured by updateLastStatusReceivedTimes counts from
     * creation until the first report.
     */
    val lastStatusUpdateReceived = SimpleLongProperty(System.currentTimeMillis())
    val lastStatusUpdateReceivedAgo = SimpleLongProperty(0L)

    val systemProperties = SimpleStringProperty("")
    val hasDatabaseAssigned = SimpleBooleanProperty(false)
    val databaseUpdateTime = SimpleLongProperty(0L)


    val loggerLevelWarning = SimpleLongProperty(0L)
    val loggerLevelError = SimpleLongProperty(0L)

    val hotMethods = ConcurrentHashMap<String, Pair<Long, Long>>()
    var hotMethodsTotalCalls: Long = 0
        private set


    /* The agent as the older Manager connection reports it */

    // The agent's id: the older Manager, its databases and the queries name the agent by it
    val id: Long get() = agent.id.value

    // The agent's id in the form the older generation carries it
    val agentId: AgentId by lazy { AgentId(agent.name, agent.type) }

    /**
     * Set on every updateState and cleared only by removeAgentConnection.
     */
    val isConnectedToManager = SimpleBooleanProperty(false)

    // The configuration the agent is attached to, and its id as the Manager listed it
    var configuration: SuperConfiguration? = null
    var commitedConfigurationUUID: UUID? = null

    // The configuration the agent reports as active
    val activeConfigurationProp = SimpleObjectProperty<SuperConfiguration>()

    // The database the agent stores its data in
    val reportedDatabase = SimpleStringProperty("none")

    /**
     * A random colour per object until updateDefaultColors finds a preferred colour for the
     * agent's id.
     */
    val defaultColor = SimpleObjectProperty<Color>(randomColor())

    // Object names of the agent's MBeans, as last pulled from the agent
    var onames: MutableList<String>? = null
        private set

    /**
     * The list is created on first use. Names already in it are skipped, but a name repeated
     * within one call is added each time, because the filter runs before addAll.
     */
    fun addMBeans(names: List<String>) {
        val list = onames ?: mutableListOf<String>().also { onames = it }
        list.addAll(names.filterNot { list.contains(it) })
    }

    // Messages the agent's logger reported, by level
    val loggerStats: Map<AbstractLoggerLevel, Long>
        get() = mapOf(AbstractLoggerLevel.WARNING to loggerLevelWarning.get(), AbstractLoggerLevel.SEVERE to loggerLevelError.get())

    /**
     * Builds both the instance and the connection id from the Agent's id, then takes its
     * configuration id and database.
     */
    constructor(a: Agent) : this(ApplicationInstance(a.id), ApplicationInstance.ConnectionId(a.id.id)) {
        commitedConfigurationUUID = a.configuration
        a.database?.let { reportedDatabase.set(it.string()) }
    }

    // A status report the older Manager connection received
    fun updateState(agentState: BaseAgentState, source: InetSocketAddress, startup: Long) {
        // The active configuration is null when the report has no profile id or the registry lacks
        // it. The ids of the platform and JVM already held are passed on to the main updateState.
        val report = agentState.report(startup)
        activeConfigurationProp.set(report.profileId?.let { configurationsRegistry[it] })
        reportedDatabase.set(if (agentState.isDatabaseAssigned) agentState.database.string() else "none")
        updateState(report, source, platform.get().id, jvmVersion.get().num)
    }

    val identifier: String get() = agent.name
    val name: String get() = agent.instanceName
    val fullName: String get() = "${agent.applicationName}.${agent.instanceName}"
    val applicationName: String get() = agent.applicationName

    override fun toString(): String = agent.name

    /**
     * Plain string order of identifiers, so "Agent10" sorts before "Agent2".
     */
    override fun compareTo(other: WSAgent): Int = identifier.compareTo(other.identifier)

    override fun hashCode(): Int = agent.hashCode()

    override fun equals(other: Any?): Boolean {
        if (other !is WSAgent) return false
        if (other === this) return true
        return this.agent == other.agent
    }


    /**
     * A null id clears the profile and detaches the agent. The same id as the current profile
     * changes nothing. Another id detaches the agent from the old profile and attaches it to the
     * registry's profile, or leaves no profile when the registry lacks the id.
     */
    private fun updateProfile(profileId: UUID?) {
        val profile = currentProfile.get()

        if (profileId == null) {
            currentProfile.set(null)
            profile?.attachedAgents?.remove(this)
            return
        }

        if (profile != null) {
            if (profile.profileInfo.id == profileId) return
            profile.attachedAgents.remove(this)
        }

        profilesRegistry[profileId]?.apply {
            currentProfile.set(this)
            this.attachedAgents.add(this@WSAgent)
        } ?: currentProfile.set(null)
    }


    /**
     * The Java call returns a platform type; !! fixes it as non-null.
     */
    val instrumentedMethods = FXCollections.observableArrayList<Data<Number, Number>>()!!
    val instrumentedMethodsCount = SimpleLongProperty(0L)
    val freeMemory = FXCollections.observableArrayList<Data<Number, Number>>()!!
    val cpuUsageData = FXCollections.observableArrayList<Data<Number, Number>>()!!
    val usedMemory = FXCollections.observableArrayList<Data<Number, Number>>()!!
    val dataSizeSent = FXCollections.observableArrayList<Data<Number, Number>>()!!
    private val databaseConnectionStatus = SimpleBooleanProperty(false)


    /**
     * Starts at 0. The first report therefore gives a huge time difference, but throughput is
     * skipped then because dataSent is still 0.
     */
    internal val lastStateUpdate = SimpleLongProperty()

    /**
     * Synchronized so that reports for one agent run one at a time. The order matters: uptime
     * reads the previous startedAt before it is overwritten, saturation follows the new counters,
     * and the time difference and byte comparison use the previous values before dataSent and
     * lastStateUpdate are replaced.
     */
    @Synchronized
    fun updateState(agentState: AgentStateReport, source: InetSocketAddress, platformId: Byte, jvm: Byte) {

        isConnectedToManager.set(true)
        platform.set(JavaPlatform.from(platformId))
        jvmVersion.set(JvmVersion.from(jvm))
        connectedFrom.set(source.string())

        lastStatusUpdateReceived.set(System.currentTimeMillis())
        agentVersion.set(agentState.version.name)

        configurationUpdated.set(agentState.profileUpdateTime)

        databaseUpdateTime.set(agentState.databaseUpdateTime)
        databaseConnectionStatus.set(agentState.databaseAssigned)

        updateProfile(agentState.profileId)

        if (startedAt.get() > 0) {
            uptime.set((agentState.timeStamp - startedAt.get()).toElapsedTime())
        }
        startedAt.set(agentState.startup)

        hasDatabaseAssigned.set(agentState.databaseAssigned)

        loggerLevelWarning.set(agentState.warnsCount)
        loggerLevelError.set(agentState.errorsCnt)

        callsSent.set(agentState.callsSentCount)
        callsDropped.set(agentState.instrumentedMethodIODroppedCount)
        instrumentedMethodsCount.set(agentState.instrumentedMethodsCount)
        callsSaturationEval()


        // Whole seconds, truncated: 1500 ms gives 1, and anything under 1000 ms gives 0, which
        // makes the throughput 0.
        val tdiff = TimeUnit.SECONDS.convert(agentState.timeStamp - lastStateUpdate.get(), TimeUnit.MILLISECONDS)

        // bits per second since the previous report, stored in kbit/s
        if (agentState.dataSentSize >= dataSent.get() && dataSent.get() > 0) {
             // Say 1,000,000 bytes before and 1,128,000 now, one second apart: 128,000 × 8 =
             // 1,024,000 bits/s, and shr 10 gives 1000. A counter that went down, as after a
             // restart, gives 0.
             val v = if (tdiff > 0) {
                        (agentState.dataSentSize - dataSent.get()) * 8 / tdiff
                    } else
                        0

            currentDataThroughput.set(v shr 10)
        } else
            currentDataThroughput.set(0L)

        dataSent.set(agentState.dataSentSize)
        lastStateUpdate.set(agentState.timeStamp)


        // Everything below, including the cpu, logger-level, hot-methods and network flags, is
        // updated only while the tab is open.
        if (!tabOpened) return

        dataSizeSent.add(Data(agentState.timeStamp, currentDataThroughput.get()))

        cpuTimeStatus.set(agentState.cpuEnabled)
        loggerLevel.set(agentState.level)
        hotMethodsStatus.set(agentState.hotMethodsEnabled)
        netActivityStatus.set(agentState.netActivityEnabled)


        instrumentedMethods.add(Data(agentState.timeStamp, agentState.instrumentedMethodsCount))

        // memory values in MB
        currentFreeMemory.set(agentState.freeMemory shr 20)
        freeMemory.add(Data(agentState.timeStamp, currentFreeMemory.get()))

        // Bytes to MB by shr 20: total 1,073,741,824 and free 268,435,456 leave 805,306,368 used,
        // which is 768.
        currentUsedMemory.set((agentState.totalMemory - agentState.freeMemory) shr 20)
        usedMemory.add(Data(agentState.timeStamp, currentUsedMemory.get()))

        // The reported value is divided by 100, so 4250 becomes 42.5.
        currentCPUUsageProperty.set(agentState.cpuPercentageUsage100 / 100.0)
        cpuUsageData.add(Data(agentState.timeStamp, agentState.cpuPercentageUsage100 / 100.0))


        // Each report adds one point to each series, so removing one keeps each series at 60
        // points at most; the 61st point drops the oldest.
        if (instrumentedMethods.size > 60) instrumentedMethods.removeAt(0)
        if (cpuUsageData.size > 60) cpuUsageData.removeAt(0)
        if (freeMemory.size > 60) freeMemory.removeAt(0)
        if (usedMemory.size > 60) usedMemory.removeAt(0)
        if (dataSizeSent.size > 60) dataSizeSent.removeAt(0)
    }

    /**
     * Declared after updateState, yet set up with the other properties while the object is built,
     * so it exists before any report.
     */
    val currentCPUUsageProperty: DoubleProperty = SimpleDoubleProperty(0.0)


    /**
     * Dropped over all calls: 900 sent and 100 dropped give 0.1; with no calls at all it is 0.0
     * rather than a division by zero.
     */
    private fun callsSaturationEval() {
        val callsDroppedVal = callsDropped.get()
        val sumVal = callsSent.get() + callsDroppedVal

        val p = if (sumVal > 0) 1.0 * callsDroppedVal / sumVal else 0.0
        callsSaturation.set(p)
    }

    /**
     * Empties only the chart series; the current values, counters and hot methods stay.
     */
    fun clearAllDataStructures() {
        dataSizeSent.clear()
        freeMemory.clear()
        usedMemory.clear()
        instrumentedMethods.clear()
        cpuUsageData.clear()
    }

    /**
     * Property accessors in the xxxProperty() form that JavaFX property lookups use.
     */
    fun loggerLevelErrorProperty(): LongProperty = loggerLevelError

    fun clearHotMethods() {
        hotMethods.clear()
        hotMethodsTotalCalls = 0
    }

    /**
     * Turning it off stops new points and flag updates; points already in the series stay until
     * clearAllDataStructures.
     */
    fun setTabOpened(tab: Boolean) {
        tabOpened = tab
    }

    fun uptimeProperty(): StringProperty = uptime
    fun currentProfileProperty(): ObjectProperty<SuperProfile> = currentProfile
    fun callsSaturationProperty(): DoubleProperty = callsSaturation
    fun currentDataThroughputProperty(): LongProperty = currentDataThroughput
    fun instrumentedMethodsCountProperty(): LongProperty = instrumentedMethodsCount
}
