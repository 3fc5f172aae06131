package com.gardedor.ws.service

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.api.AgentId
import com.gardedor.common.ClassLoaderInstrumentStatus
import com.gardedor.common.ThreadDump
import com.gardedor.common.Version
import com.gardedor.ws.fdbc.Agent
import com.gardedor.ws.fdbc.createConnection
import com.gardedor.ws.fdbc.database.Database
import com.gardedor.ws.fdbc.manager.Configuration
import com.gardedor.ws.fdbc.manager.ConfigurationInfo
import com.gardedor.ws.fdbc.manager.HotMethodsResult
import com.gardedor.ws.fdbc.manager.Manager
import com.gardedor.ws.fdbc.manager.UserPermission
import com.gardedor.ws.fdbc.manager.importConfiguration
import com.gardedor.ws.fdbc.openManager
import com.gardedor.ws.model.SuperConfiguration
import com.gardedor.ws.model.WSAgent

import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

import javafx.application.Platform

/**
 * The older generation's Manager facade: the session with the Manager (or with a local storage
 * standing for it) and the calls on the agents and configurations it holds. A call runs on a pool
 * thread and answers through its callback on the JavaFX thread.
 */
class ManagerService {

    private var manager: Manager? = null

    private val pool = Executors.newCachedThreadPool { r ->
        Executors.defaultThreadFactory().newThread(r).apply {
            name = "ManagerService worker<${this.id}>"
            isDaemon = true
        }
    }

    private fun connection(): Manager {
        val m = manager
        check(m != null) { "Not connected to a Manager." }
        return m
    }

    // Runs the block against the open connection on a pool thread; failures are logged
    private fun async(execute: Manager.() -> Unit) {
        val m = connection()
        pool.execute {
            runCatching { m.execute() }.onFailure { severe(exception = it) }
        }
    }

    // Runs the block on a pool thread and answers on the JavaFX thread, with the failure value when it throws
    private fun <T> query(onFailure: T, callback: (T) -> Unit, execute: Manager.() -> T) {
        val m = connection()
        pool.execute {
            val result = runCatching { m.execute() }.onFailure { severe(exception = it) }.getOrDefault(onFailure)
            Platform.runLater { callback(result) }
        }
    }

    // The agent as the older Manager protocol names it
    private fun fdbcAgent(agent: WSAgent) = Agent(AgentId(agent.agent.name, agent.agent.type))

    val managerVersion: Version
        get() = connection().managerVersion

    fun hasPermission(permission: UserPermission): Boolean = connection().hasPermission(permission)

    /**
     * Opens the session with the Manager; the databases it names are registered as it answers.
     * A refused logon throws with the Manager's reason.
     */
    fun authenticate(host: String, port: Int, username: String, password: String): Boolean {
        bannedAgents.clear()
        manager = openManager(host, port, username, password, { info("Connection to the Manager closed.") }) {
            bannedAgents.addAll(it)
        }
        return manager != null
    }

    /**
     * Opens a local storage; it stands for the Manager of the session and is the one database queried.
     */
    fun connectLocalStorage(storagePath: String): Database {
        val database = createConnection(storagePath)
        manager = createConnection(database)
        return database
    }

    fun downloadAgents(banned: Collection<Long> = emptySet()): List<WSAgent> =
        connection().readAgents().filterNot { banned.contains(it.id.id) }.map { WSAgent(it) }

    fun downloadConfigurations(): List<SuperConfiguration> =
        connection().readConfigurationInfos().map { SuperConfiguration(it) }

    // Reads the active and the draft configuration; the callback gets them as (active, draft)
    fun downloadConfiguration(configurationId: UUID, loadedCallback: (Configuration?, Configuration) -> Unit, onError: () -> Unit) {
        query<Pair<Configuration?, Configuration>?>(null, { it?.let { (active, draft) -> loadedCallback(active, draft) } ?: onError() }) {
            readConfiguration(configurationId, false)?.let { draft -> readConfiguration(configurationId, true) to draft }
        }
    }

    fun importConfiguration(input: File, label: String, onComplete: (SuperConfiguration?) -> Unit) {
        pool.execute {
            val sc = runCatching {
                input.inputStream().use { importConfiguration(it) }?.let { SuperConfiguration(it, "$label (imported)") }
            }.onFailure { severe(exception = it) }.getOrNull()
            Platform.runLater { onComplete(sc) }
        }
    }

    fun commitSaveAndCreate(configuration: Configuration, cinfo: ConfigurationInfo, callback: (Boolean) -> Unit) =
        query(false, callback) { saveConfiguration(configuration, cinfo); true }

    fun activateConfiguration(configuration: SuperConfiguration, callback: (Boolean) -> Unit) =
        query(false, callback) { publishConfiguration(configuration.uuid); true }

    fun removeConfiguration(configurationId: UUID, callback: (Boolean) -> Unit) =
        query(false, callback) { deleteConfiguration(configurationId); true }

    fun changeConfigurationLabel(configurationId: UUID, label: String, callback: (Boolean) -> Unit) =
        query(false, callback) { updateConfigurationLabel(configurationId, label); true }

    // Attaches (or detaches) the agents to the configuration; the callback gets the ids of the agents the Manager changed
    fun reattachConfiguration(configuration: SuperConfiguration, agents: List<WSAgent>, attach: Boolean = true, callback: (Boolean, List<Long>) -> Unit) {
        val ids = agents.map { it.id }
        query<List<Long>?>(null, { callback(it != null, it ?: emptyList()) }) {
            if (attach) attachAgentsToConfiguration(configuration.uuid, ids)
            else detachAgentsFromConfiguration(configuration.uuid, ids)
        }
    }

    fun findAgent(agentId: Long, callback: (Agent?) -> Unit) = async {
        findAgent(agentId) { a, _ -> Platform.runLater { callback(a) } }
    }

    fun switchLoggerLevel(agent: WSAgent, level: AbstractLoggerLevel) = async {
        switchAgentLoggerLevel(fdbcAgent(agent), level)
    }

    fun enableHotMethods(agentId: Long, enable: Boolean) = async { activateHotMethods(agentId, enable) }

    fun pullHotMethods(agentId: Long, callback: (HotMethodsResult?) -> Unit) = query(null, callback) { pullHotMethods(agentId) }

    fun pullRecentLog(agentId: Long, callback: (String) -> Unit) = async {
        pullRecentLog(agentId) { text, _ -> Platform.runLater { callback(text) } }
    }

    fun pullSystemProperties(agentId: Long, callback: (String) -> Unit) = async {
        pullAgentSystemProperties(agentId) { text, _ -> Platform.runLater { callback(text) } }
    }

    fun pullAgentPackages(agentId: Long, callback: (String) -> Unit) = async {
        pullAgentPackages(agentId) { packages, _ -> Platform.runLater { callback(packages) } }
    }

    // The packages of each agent, ';'-separated; the callback runs once per agent
    fun pullAgentsPackages(agentsId: Set<Long>, callback: (Long, String) -> Unit) = agentsId.forEach { agentId ->
        pullAgentPackages(agentId) { packages -> callback(agentId, packages) }
    }

    fun pullAgentClassLoaders(agentId: Long, callback: (Map<String, ClassLoaderInstrumentStatus>) -> Unit) = async {
        pullAgentClassloaders(agentId) { classloaders, _ -> Platform.runLater { callback(classloaders) } }
    }

    fun pullClassBytes(agentId: Long, className: String, callback: (ByteArray) -> Unit) = async {
        pullClassBytes(agentId, className) { bytes, _ -> Platform.runLater { callback(bytes) } }
    }

    fun pullJMX(agent: WSAgent, callback: (List<String>) -> Unit) = async {
        pullJMXBeans(agent.id) { names, _ -> Platform.runLater { callback(names) } }
    }

    fun dumpThreadsData(agent: WSAgent, callback: (ThreadDump) -> Unit) {
        require(agent.agent.type != AgentId.AgentType.FREE_AGENT)
        async {
            val dump = pullThreadsData(fdbcAgent(agent))
            Platform.runLater { callback(dump) }
        }
    }
}
