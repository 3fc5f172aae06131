/*
 * Declares the operations a manager connection offers: a permission check and version, the
 * configuration lifecycle matching the functions in Configurations.kt, agent lookup, and
 * diagnostics pulled from agents. Some methods return their result directly. Others hand it to a
 * callback together with a ResponseResult.
 */
package com.gardedor.ws.fdbc.manager

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.common.ClassLoaderInstrumentStatus
import com.gardedor.common.Version
import com.gardedor.common.ThreadDump
import com.gardedor.ws.fdbc.Agent
import com.gardedor.ws.fdbc.database.ResponseResult

import java.util.UUID

interface Manager{

	val managerVersion: Version
	fun hasPermission(permission: UserPermission): Boolean

	fun saveConfiguration(configuration: Configuration, cinfo: ConfigurationInfo)
	fun publishConfiguration(configurationId: UUID)
	fun deleteConfiguration(configurationId: UUID)
	fun readConfiguration(configurationId: UUID, published:Boolean) : Configuration?
	fun updateConfigurationLabel(configurationId: UUID, label: String)
	fun readConfigurationInfos(): List<ConfigurationInfo>
	/**
	 * Both methods return a list of agent ids, which the Link-based implementation builds from the
	 * manager's reply.
	 */
	fun attachAgentsToConfiguration(configurationId: UUID, agents: List<Long>): List<Long>
	fun detachAgentsFromConfiguration(configurationId: UUID, agents: List<Long>): List<Long>

	/**
	 * The agent passed to the callback may be null; handleAgentHeartBeat treats null as no such
	 * agent.
	 */
	fun findAgent(agentId: Long, callback:(Agent?, ResponseResult) -> Unit)
	fun readAgents():List<Agent>

	fun switchAgentLoggerLevel(agent: Agent, level: AbstractLoggerLevel)
	fun activateHotMethods(agentId: Long, enable: Boolean)
	fun pullHotMethods(agentId: Long) : HotMethodsResult?
	fun pullJMXBeans(agentId: Long, callback: (List<String>, ResponseResult) -> Unit)
	fun pullAgentSystemProperties(agentId: Long, callback: (String, ResponseResult) -> Unit)
	fun pullClassBytes(agentId: Long, classname: String, callback: (ByteArray, ResponseResult) -> Unit)
	fun pullAgentPackages(agentId: Long, callback: (String, ResponseResult) -> Unit)
	fun pullAgentClassloaders(agentId: Long, callback: (Map<String, ClassLoaderInstrumentStatus>, ResponseResult) -> Unit)
	fun pullRecentLog(agentId: Long, callback: (String, ResponseResult) -> Unit)
	//Pulling data from the agents
	fun pullThreadsData(agent: Agent): ThreadDump
}
