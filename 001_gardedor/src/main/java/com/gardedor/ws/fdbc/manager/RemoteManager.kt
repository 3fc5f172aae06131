/*
 * Implements Manager over a single ManagerLink that the constructor builds from checked, trimmed
 * credentials and the two callbacks. Most operations pass the link and a fresh id from
 * generateRequestId to package-level functions of the same name. readAgents, activateHotMethods
 * and switchAgentLoggerLevel build their protocol messages here instead. open connects the link
 * and close closes it.
 */
package com.gardedor.ws.fdbc.manager

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.api.fdbc.FDBCException
import com.gardedor.common.ClassLoaderInstrumentStatus
import com.gardedor.common.Version
import com.gardedor.core.protocol.ManagerQueryId
import com.gardedor.common.ThreadDump
import com.gardedor.ws.fdbc.Agent
import com.gardedor.ws.fdbc.FDBCConnectionException
import com.gardedor.ws.fdbc.comm.ManagerLink
import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.fdbc.findAgent
import com.gardedor.ws.fdbc.readAgentsResponse
import com.gardedor.ws.service.fine
import com.gardedor.ws.misc.hexString

import java.util.UUID

/**
 * onConnectionClosed defaults to a no-op, while onBannedAgents must be supplied; both are handed
 * to the link unchanged.
 */
internal class RemoteManager(username: String,
                             password: String,
                             host:String,
                             port: Int,
                             onConnectionClosed: () -> Unit = {},
                             onBannedAgents: (List<Long>) -> Unit) : Manager {

    // The one connection all requests from this manager share; its version and permissions back
    // managerVersion and hasPermission.
    private val link: ManagerLink

    init {
        // Blank credentials fail with IllegalArgumentException before any link exists.
        require(username.isNotBlank())
        require(password.isNotBlank())
        // The limits apply after trimming, so a 127-character username passes and 128 fails; a
        // password must stay at 63 or fewer.
        require(username.trim().length < 128)
        require(password.trim().length < 64)

        // The link gets the trimmed values, the same ones the length checks tested.
        link = ManagerLink(username.trim(), password.trim(), host, port, onConnectionClosed, onBannedAgents)
    }

    override val managerVersion: Version
        get() = link.version

    // Tests one bit of the link's mask: a mask of 18 (binary 10010) grants QUERY_AGENTS (16) and
    // CONFIGURE_AGENTS (2) but not VIEW_ONLINE (8); INVALID has value 0, so it is never granted.
    override fun hasPermission(permission: UserPermission): Boolean = 0L != (link.permissions and permission.value)

    @Throws(FDBCException::class, FDBCConnectionException::class)
    override fun saveConfiguration(configuration: Configuration, cinfo:ConfigurationInfo) {
        saveConfiguration(link, generateRequestId(), configuration, cinfo)
    }

    @Throws(FDBCConnectionException::class)
    override fun readConfiguration(configurationId: UUID, published:Boolean): Configuration? = readConfiguration(link, generateRequestId(), configurationId, published)

    @Throws(FDBCConnectionException::class)
    override fun updateConfigurationLabel(configurationId: UUID, label:String) = updateConfigurationLabel(link, generateRequestId(), configurationId, label)

    @Throws(FDBCConnectionException::class)
    override fun readConfigurationInfos(): List<ConfigurationInfo> = readConfigurationInfos(link, generateRequestId())

    @Throws(FDBCConnectionException::class)
    override fun publishConfiguration(configurationId: UUID) = publishConfiguration(link, generateRequestId(), configurationId)

    @Throws(FDBCConnectionException::class)
    override fun deleteConfiguration(configurationId: UUID) = deleteConfiguration(link, generateRequestId(), configurationId)

    @Throws(FDBCConnectionException::class)
    override fun detachAgentsFromConfiguration(configurationId: UUID, agents: List<Long>): List<Long> = attachOrDetachConfiguration(link, generateRequestId(), configurationId, agents, false)

    @Throws(FDBCConnectionException::class)
    override fun attachAgentsToConfiguration(configurationId: UUID, agents: List<Long>): List<Long> = attachOrDetachConfiguration(link, generateRequestId(), configurationId, agents)

    @Throws(FDBCException::class, FDBCConnectionException::class)
    override fun findAgent(agentId: Long, callback: (Agent?, ResponseResult) -> Unit) = findAgent(link, generateRequestId(), agentId, false) {   callback(it, ResponseResult.SUCCESS) }

    @Throws(FDBCException::class, FDBCConnectionException::class)
    override fun readAgents(): List<Agent> {
        val agents = ArrayList<Agent>()
        val requestId = generateRequestId()
        // The request id is put into the query so readAgentsResponse can receive the matching
        // reply.
        val request = com.gardedor.core.protocol.net.MessageType.MANAGER_QUERY.query(ManagerQueryId.AGENTS_ALL.id, requestId, 0)
        val buffer = readAgentsResponse(link, requestId, request)
        // A null buffer skips parsing and yields an empty list.
        buffer?.let { bb ->
            while (bb.hasRemaining()) {
                // Each Agent constructor reads one record from the buffer, so the loop ends once
                // every record has been read.
                val a = Agent(bb)
                fine("AGENT ${a.id.identifier} ${a.id.id.hexString()}")
                agents.add(a)
            }
        }
        return agents
    }

    @Throws(FDBCConnectionException::class)
    override fun activateHotMethods(agentId: Long, enable: Boolean) {
        // The flag only chooses the command id; the payload is the same for both.
        val acid = if (enable) com.gardedor.core.protocol.AgentCommandId.HOTMETHOD_ENABLE else com.gardedor.core.protocol.AgentCommandId.HOTMETHOD_DISABLE
        // The payload is sized for exactly one long, the agent id written next.
        val request = com.gardedor.core.protocol.net.MessageType.AGENT_COMMAND.command(acid.id, java.lang.Long.BYTES)
        request.putLong(agentId)
        val r = link.service(request)
        if(r.isResponseError())
            throw FDBCException()
    }

    @Throws(FDBCConnectionException::class)
    override fun switchAgentLoggerLevel(agent: Agent, level: AbstractLoggerLevel) {
        // The payload is 12 bytes, an 8-byte agent id followed by a 4-byte level code, written in
        // that order.
        val request = com.gardedor.core.protocol.net.MessageType.AGENT_COMMAND.command(com.gardedor.core.protocol.AgentCommandId.LOGGER_UPDATE.id, java.lang.Long.BYTES + Integer.BYTES)
        request.putLong(agent.id.id)
        request.putInt(level.code)
        val r = link.service(request)
        if(r.isResponseError())
            throw FDBCException()
    }

    @Throws(Exception::class)
    fun open() {
        link.connect()
    }

    fun close()  {
        link.close()
    }

    @Throws(FDBCConnectionException::class)
    override fun pullJMXBeans(agentId: Long, callback: (List<String>, ResponseResult) -> Unit) = pullJMXBeans(link, generateRequestId(), agentId, callback)

    @Throws(FDBCConnectionException::class)
    override fun pullAgentPackages(agentId: Long, callback: (String, ResponseResult) -> Unit) = pullAgentPackages(link, generateRequestId(), agentId, callback)

    @Throws(FDBCConnectionException::class)
    override fun pullRecentLog(agentId: Long, callback: (String, ResponseResult) -> Unit) = pullRecentLog(link, generateRequestId(), agentId, callback)

    @Throws(FDBCConnectionException::class)
    override fun pullClassBytes(agentId: Long, classname:String, callback: (ByteArray, ResponseResult) -> Unit) = pullClassBytes(link, generateRequestId(), agentId, classname, callback)

    @Throws(FDBCConnectionException::class)
    override fun pullHotMethods(agentId: Long): HotMethodsResult? = pullHotMethods(link, generateRequestId(), agentId)

    @Throws(FDBCConnectionException::class)
    override fun pullAgentClassloaders(agentId: Long, callback: (Map<String, ClassLoaderInstrumentStatus>, ResponseResult) -> Unit) = pullAgentClassloaders(link, generateRequestId(), agentId, callback)

    @Throws(FDBCConnectionException::class)
    override fun pullAgentSystemProperties(agentId: Long, callback: (String, ResponseResult) -> Unit) = pullAgentSystemProperties(link, generateRequestId(), agentId, callback)

    @Throws(FDBCConnectionException::class)
    override fun pullThreadsData(agent: Agent): ThreadDump = pullThreadsData(link, generateRequestId(), agent)
}
