/*
 * Serves the Manager contract from a LocalDatabase without any live agent connection. Agent
 * listing is delegated to the storage, permission checks always pass, and the reported version is
 * the one compiled into the build. Every callback-style method throws before its callback could
 * run, so a caller waiting on a callback gets an exception and no response.
 */
package com.gardedor.ws.fdbc.manager

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.common.ClassLoaderInstrumentStatus
import com.gardedor.common.Version
import com.gardedor.common.ThreadDump
import com.gardedor.ws.fdbc.Agent
import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.fdbc.database.local.LocalDatabase
import java.util.UUID

/**
 * Manager backed by a local database; only reading agents is supported,
 * everything else throws [UnsupportedOperationException].
 */
class LocalManager(private val storage: LocalDatabase) : Manager {
    /**
     * Throws before the callback is reached, so no JMX bean names or ResponseResult are ever
     * delivered.
     */
    override fun pullJMXBeans(agentId: Long, callback: (List<String>, ResponseResult) -> Unit) {
        throw UnsupportedOperationException()
    }

    override fun pullAgentSystemProperties(agentId: Long, callback: (String, ResponseResult) -> Unit) {
        throw UnsupportedOperationException()
    }

    /**
     * Agents can be listed through readAgents but not looked up by id here, and the callback is
     * never invoked.
     */
    override fun findAgent(agentId: Long, callback: (Agent?, ResponseResult) -> Unit) {
        throw UnsupportedOperationException()
    }

    override fun detachAgentsFromConfiguration(configurationId: UUID, agents: List<Long>): List<Long> {
        throw UnsupportedOperationException()
    }

    /**
     * Thread data needs a live agent, and this manager has no route to one, so the call throws.
     */
    override fun pullThreadsData(agent: Agent): ThreadDump {
        throw UnsupportedOperationException()
    }

    /**
     * The one data operation: returns whatever list the local database yields, with no filtering
     * or conversion.
     */
    override fun readAgents(): List<Agent> = storage.readAgents()

    /**
     * Grants every permission, whatever value is passed, so callers that gate actions on
     * permissions are never blocked here.
     */
    override fun hasPermission(permission: UserPermission): Boolean = true

    override fun pullClassBytes(agentId: Long, classname: String, callback: (ByteArray, ResponseResult) -> Unit) {
        throw UnsupportedOperationException()
    }

    override fun pullAgentClassloaders(agentId: Long, callback: (Map<String, ClassLoaderInstrumentStatus>, ResponseResult) -> Unit) {
        throw UnsupportedOperationException()
    }

    override fun pullAgentPackages(agentId: Long, callback: (String, ResponseResult) -> Unit) {
        throw UnsupportedOperationException()
    }

    /**
     * Configurations cannot be saved, published, deleted, relabelled, listed or attached here;
     * this method and the other configuration methods throw on entry.
     */
    override fun saveConfiguration(configuration: Configuration, cinfo: ConfigurationInfo) {
        throw UnsupportedOperationException()
    }

    override fun publishConfiguration(configurationId: UUID) {
        throw UnsupportedOperationException()
    }

    override fun deleteConfiguration(configurationId: UUID) {
        throw UnsupportedOperationException()
    }

    override fun readConfiguration(configurationId: UUID, published: Boolean): Configuration {
        throw UnsupportedOperationException()
    }

    override fun updateConfigurationLabel(configurationId: UUID, label: String) {
        throw UnsupportedOperationException()
    }

    override fun readConfigurationInfos(): List<ConfigurationInfo> {
        throw UnsupportedOperationException()
    }

    override fun attachAgentsToConfiguration(configurationId: UUID, agents: List<Long>): List<Long> {
        throw UnsupportedOperationException()
    }

    override fun pullRecentLog(agentId: Long, callback: (String, ResponseResult) -> Unit) {
        throw UnsupportedOperationException()
    }

    override fun switchAgentLoggerLevel(agent: Agent, level: AbstractLoggerLevel) {
        throw UnsupportedOperationException()
    }

    override fun activateHotMethods(agentId: Long, enable: Boolean) {
        throw UnsupportedOperationException()
    }

    /**
     * Throws instead of returning a result, so callers get neither a HotMethodsResult nor null.
     */
    override fun pullHotMethods(agentId: Long): HotMethodsResult {
        throw UnsupportedOperationException()
    }

    /**
     * Reports Version.CURRENT and reads nothing from the local database.
     */
    override val managerVersion: Version get() = Version.CURRENT
}
