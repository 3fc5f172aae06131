package com.gardedor.ws.model

import com.gardedor.ws.Session
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.service.info
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.agents.AgentsView
import java.util.concurrent.ConcurrentHashMap
import javafx.application.Platform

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
  return CONNECTED_AGENTS.computeIfAbsent(connectionId) { cid ->
    val agent = agentState.agent
    AGENTS.putIfAbsent(agent.id, agent)
    APPLICATIONS.putIfAbsent(application.id, application)
    info("New agent $agent ($cid) stored in the registry.")

    WSAgent(agent,cid).apply {
      Platform.runLater {
        val uiAgents = controllersRegistry[UiMain.VIEW.Agents.baseName] as? AgentsView
        uiAgents?.addToView(this)
      }
    }
  }
}

fun findAgentConnectionId(agentId: ApplicationInstance.Id ) = CONNECTED_AGENTS.values.find{ it.agent.id == agentId }?.connectionId
fun connectedAgents() = CONNECTED_AGENTS.values.toList()
fun findAgent(aid: ApplicationInstance.Id ) = CONNECTED_AGENTS.values.find{ it.agent.id == aid }
fun removeAgentConnection(connId: ApplicationInstance.ConnectionId ) = CONNECTED_AGENTS.remove(connId)?.also {
  it.currentProfile.get()?.attachedAgents?.remove(it)
}
// Applications not banned for the current user, sorted by name.
fun getAvailableApplications() = APPLICATIONS.filterNot {
  Session.user.get().bannedApplications.contains(it.key)
}.values.sortedBy { it.name }
