/*
 * Gives remote access to a manager over one ManagerLink built from the constructor's credentials
 * and address. Most operations pass that link and a fresh id from generateRequestId() to a
 * package-level function of the same name, so the request logic lives outside the class. Some
 * calls return their result directly, while the pull and find calls deliver data and a
 * ResponseResult to a callback. Agent listing and the two agent commands build requests here, and
 * the commands send them straight through link.service. open connects the link that every other
 * call uses, and close shuts it.
 */
package com.gardedor.ws.fdbc.manager

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.api.fdbc.FDBCException
import com.gardedor.core.ClassLoaderInstrumentStatus
import com.gardedor.core.Version
import com.gardedor.core.protocol.AgentCommandId
import com.gardedor.core.protocol.ManagerQueryId
import com.gardedor.core.protocol.ThreadDump
import com.gardedor.core.protocol.net.MessageType
import com.gardedor.ws.fdbc.Agent
import com.gardedor.ws.fdbc.comm.ManagerLink
import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.fdbc.findAgent
import com.gardedor.ws.fdbc.readAgentsResponse
import com.gardedor.ws.misc.fine
import com.gardedor.ws.misc.hexString

import java.util.UUID

class RemoteManager(username: String, password: String, host: String, port: Int, onConnectionClosed: () -> Unit = RemoteManagerClosure, onBannedAgents: (List<Long>) -> Unit) : Manager {

    /**
     * Credentials are checked before the link is built, and a failed require throws
     * IllegalArgumentException. Blank or whitespace-only values fail, and limits apply to the
     * trimmed text, so "  bob  " passes as three characters.
     */
    init {
        require(username.isNotBlank())
        require(password.isNotBlank())
        require(username.trim().length < 128)
        require(password.trim().length < 64)
    }

    /**
     * The link receives the trimmed credentials, so "  bob  " is sent as "bob".
     */
    private val link = ManagerLink(username.trim(), password.trim(), host, port, onConnectionClosed, onBannedAgents)

    override val managerVersion: Version
        get() = link.version

    /**
     * Permissions are a bitmask. With link permissions 0b0110 and a permission value of 0b0100,
     * the AND is nonzero and the result is true. A permission whose value is 0 always yields
     * false.
     */
    override fun hasPermission(permission: UserPermission) = 0L != (link.permissions and permission.value)

    override fun saveConfiguration(configuration: Configuration, cinfo: ConfigurationInfo) {
        saveConfiguration(link, generateRequestId(), configuration, cinfo)
    }

    override fun readConfiguration(configurationId: UUID, published: Boolean): Configuration? {
        return readConfiguration(link, generateRequestId(), configurationId, published)
    }

    override fun updateConfigurationLabel(configurationId: UUID, label: String) {
        return updateConfigurationLabel(link, generateRequestId(), configurationId, label)
    }

    override fun readConfigurationInfos(): List<ConfigurationInfo> {
        return readConfigurationInfos(link, generateRequestId())
    }

    override fun publishConfiguration(configurationId: UUID) {
        publishConfiguration(link, generateRequestId(), configurationId)
    }

    override fun deleteConfiguration(configurationId: UUID) {
        deleteConfiguration(link, generateRequestId(), configurationId)
    }

    override fun detachAgentsFromConfiguration(configurationId: UUID, agents: List<Long>): List<Long> {
        // Detaching passes false as the last argument, while attaching leaves that flag at the
        // helper's default.
        return attachOrDetachConfiguration(link, generateRequestId(), configurationId, agents, false)
    }

    override fun attachAgentsToConfiguration(configurationId: UUID, agents: List<Long>): List<Long> {
        return attachOrDetachConfiguration(link, generateRequestId(), configurationId, agents)
    }

    override fun findAgent(agentId: Long, callback: (Agent?, ResponseResult) -> Unit) {
        // The lookup passes false and wraps the caller's callback in RemoteManagerFindAgentClosure
        // before sending.
        return findAgent(link, generateRequestId(), agentId, false, RemoteManagerFindAgentClosure(callback))
    }

    override fun readAgents(): List<Agent> {
        val ret = ArrayList<Agent>()
        val req = generateRequestId()
        // The query's last argument is 0.
        val request = MessageType.MANAGER_QUERY.query(ManagerQueryId.AGENTS_ALL.id, req, 0)
        // A null response leaves the result list empty. Otherwise the buffer holds agent records
        // back to back, and each Agent(bb) consumes one record until nothing remains.
        readAgentsResponse(link, req, request)?.let {
            val bb = it
            while (bb.hasRemaining()) {
                val a = Agent(bb)
                fine("AGENT " + a.id.identifier + ' ' + hexString(a.id.id))
                ret.add(a)
            }
        }
        return ret
    }

	override fun activateHotMethods(agentId: Long, enable: Boolean) {
		// The flag only picks the command id, and both commands carry the same payload.
		val acid = if (enable)
			AgentCommandId.HOTMETHOD_ENABLE
		else
			AgentCommandId.HOTMETHOD_DISABLE
		// The payload is 8 bytes holding just the agent id, and no request id is generated for
		// this command.
		val request = MessageType.AGENT_COMMAND.command(acid.id, java.lang.Long.BYTES)
		request.putLong(agentId)
		val r = link.service(request)
		// An error response surfaces as FDBCException, so callers see failure as an exception
		// rather than a return value.
		if (r.isResponseError)
			throw FDBCException()
	}

	override fun switchAgentLoggerLevel(agent: Agent, level: AbstractLoggerLevel) {
		// The payload is 12 bytes: the agent's 8-byte id followed by the 4-byte level code,
		// written in that order.
		val request = MessageType.AGENT_COMMAND.command(AgentCommandId.LOGGER_UPDATE.id, Long.SIZE_BYTES + Int.SIZE_BYTES)
		request.putLong(agent.id.id)
		request.putInt(level.code)
		val r = link.service(request)
		if (r.isResponseError)
			throw FDBCException()
	}

    @Throws(Exception::class)
    fun open() {
        link.connect()
    }

    fun close() {
        link.close()
    }

    /**
     * These pull calls return nothing directly, so results reach the caller only through the
     * callback.
     */
    override fun pullJMXBeans(agentId: Long, callback: (List<String>, ResponseResult) -> (Unit)) {
        return pullJMXBeans(link, generateRequestId(), agentId, callback)
    }

    override fun pullAgentPackages(agentId: Long, callback: (String, ResponseResult) -> (Unit)) {
        return pullAgentPackages(link, generateRequestId(), agentId, callback)
    }

    override fun pullRecentLog(agentId: Long, callback: (String, ResponseResult) -> (Unit)) {
        return pullRecentLog(link, generateRequestId(), agentId, callback)
    }

    override fun pullClassBytes(agentId: Long, classname: String, callback: (ByteArray, ResponseResult) -> (Unit)) {
        return pullClassBytes(link, generateRequestId(), agentId, classname, callback)
    }

    override fun pullHotMethods(agentId: Long): HotMethodsResult? {
        return pullHotMethods(link, generateRequestId(), agentId)
    }

    override fun pullAgentClassloaders(agentId: Long, callback: (Map<String, ClassLoaderInstrumentStatus>, ResponseResult) -> (Unit)) {
        return pullAgentClassloaders(link, generateRequestId(), agentId, callback)
    }

    override fun pullAgentSystemProperties(agentId: Long, callback: (String, ResponseResult) -> (Unit)) {
        return pullAgentSystemProperties(link, generateRequestId(), agentId, callback)
    }

    override fun pullThreadsData(agent: Agent): ThreadDump {
        return pullThreadsData(link, generateRequestId(), agent)
    }
}
