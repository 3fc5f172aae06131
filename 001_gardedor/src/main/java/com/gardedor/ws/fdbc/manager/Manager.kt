/*
 * Declares the operations a manager offers over monitored agents and their configurations:
 * permission checks, configuration storage and publishing, attaching agents to configurations, and
 * pulling runtime data from an agent. Some methods return their result directly, while the
 * pull-style ones hand a value and a ResponseResult to a callback. Every method except
 * hasPermission and getManagerVersion declares FDBCConnectionException, and saving a configuration
 * and reading or finding agents may also throw FDBCException.
 */
package com.gardedor.ws.fdbc.manager

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.api.fdbc.FDBCException
import com.gardedor.core.ClassLoaderInstrumentStatus
import com.gardedor.core.Version
import com.gardedor.core.protocol.ThreadDump
import com.gardedor.ws.fdbc.Agent
import com.gardedor.ws.fdbc.FDBCConnectionException
import com.gardedor.ws.fdbc.database.ResponseResult
import java.util.UUID

interface Manager {
    fun hasPermission(permission: UserPermission): Boolean

    @Throws(FDBCException::class, FDBCConnectionException::class)
    fun saveConfiguration(configuration: Configuration, cinfo: ConfigurationInfo)

    @Throws(FDBCConnectionException::class)
    fun publishConfiguration(configurationId: UUID)

    @Throws(FDBCConnectionException::class)
    fun deleteConfiguration(configurationId: UUID)

    /**
     * The published flag selects which state of the configuration is read, and the result is
     * nullable, so callers must handle an absent configuration.
     */
    @Throws(FDBCConnectionException::class)
    fun readConfiguration(configurationId: UUID, published: Boolean): Configuration?

    @Throws(FDBCConnectionException::class)
    fun updateConfigurationLabel(configurationId: UUID, label: String)

    @Throws(FDBCConnectionException::class)
    fun readConfigurationInfos(): List<ConfigurationInfo>

    /**
     * Takes agent ids and returns a list of agent ids as the outcome. The parameter is mutable, so
     * an implementation may change the caller's list.
     */
    @Throws(FDBCConnectionException::class)
    fun attachAgentsToConfiguration(configurationId: UUID, agents: MutableList<Long>): MutableList<Long>

    @Throws(FDBCConnectionException::class)
    fun detachAgentsFromConfiguration(configurationId: UUID, agents: MutableList<Long>): MutableList<Long>

    @Throws(FDBCException::class, FDBCConnectionException::class)
    fun readAgents(): List<Agent>

    /**
     * Unlike readAgents, delivers its result through the callback, and the Agent passed there is
     * nullable for an id that yields no agent.
     */
    @Throws(FDBCException::class, FDBCConnectionException::class)
    fun findAgent(agentId: Long, callback: (Agent?, ResponseResult) -> Unit)

    @Throws(FDBCConnectionException::class)
    fun switchAgentLoggerLevel(agent: Agent, level: AbstractLoggerLevel)

    @Throws(FDBCConnectionException::class)
    fun activateHotMethods(agentId: Long, enable: Boolean)

    /**
     * The result is nullable, so callers must handle the case where no hot-method data comes back.
     */
    @Throws(FDBCConnectionException::class)
    fun pullHotMethods(agentId: Long): HotMethodsResult?

    @Throws(FDBCConnectionException::class)
    fun pullJMXBeans(agentId: Long, callback: (List<String>, ResponseResult) -> Unit)

    @Throws(FDBCConnectionException::class)
    fun pullAgentSystemProperties(agentId: Long, callback: (String, ResponseResult) -> Unit)

    @Throws(FDBCConnectionException::class)
    fun pullClassBytes(agentId: Long, classname: String, callback: (ByteArray, ResponseResult) -> Unit)

    @Throws(FDBCConnectionException::class)
    fun pullAgentPackages(agentId: Long, callback: (String, ResponseResult) -> Unit)

    /**
     * The only pull method whose callback payload is nullable, so the map may be absent even when
     * the callback is invoked.
     */
    @Throws(FDBCConnectionException::class)
    fun pullAgentClassloaders(agentId: Long, callback: (Map<String, ClassLoaderInstrumentStatus>?, ResponseResult) -> Unit)

    @Throws(FDBCConnectionException::class)
    fun pullRecentLog(agentId: Long, callback: (String, ResponseResult) -> Unit)

    /**
     * Returns a ThreadDump directly instead of through a callback, unlike the other pull methods,
     * and takes an Agent rather than an id.
     */
    @Throws(FDBCConnectionException::class)
    fun pullThreadsData(agent: Agent): ThreadDump

    fun getManagerVersion(): Version
}
