/*
 * Handles data pushed by the manager. handleAgentData reads records that each begin with an
 * AgentDataId byte and decodes only heartbeats. A heartbeat for a known agent updates that agent
 * on the JavaFX thread. For an unknown, nonzero id, it asks managerService for the agent and,
 * unless it is banned, stores it and adds it to the agents view. handleDatabaseData attaches or
 * detaches a remote database.
 */
package com.gardedor.ws.fdbc.manager

import com.gardedor.core.AgentState
import com.gardedor.core.BaseAgentState
import com.gardedor.core.protocol.AgentDataId
import com.gardedor.core.protocol.Protocol
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.fdbc.Agent
import com.gardedor.ws.managerService
import com.gardedor.ws.misc.fine
import com.gardedor.ws.misc.hexString
import com.gardedor.ws.misc.info
import com.gardedor.ws.misc.severe
import com.gardedor.ws.misc.string
import com.gardedor.ws.misc.warn
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.model.findAgent
import com.gardedor.ws.model.storeAgent
import com.gardedor.ws.service.addRemoteDatabase
import com.gardedor.ws.service.bannedAgents
import com.gardedor.ws.service.removeRemoteDatabase
import com.gardedor.ws.ui.UIMain
import com.gardedor.ws.ui.agents.UIAgents

import java.net.InetSocketAddress
import java.nio.ByteBuffer

import javafx.application.Platform

/**
 * Loops until the buffer is used up; ids other than HEART_BEAT are only logged.
 */
fun handleAgentData(response: ByteBuffer) {
	while(response.hasRemaining()) {
		val agentDataId = AgentDataId.fromValue(response.get())
		when (agentDataId) {
			AgentDataId.HEART_BEAT -> handleAgentHeartBeat(response)
			else -> severe("Unsupported agent data on manager: $agentDataId")
		}
	}
}

fun handleDatabaseData(data: ByteBuffer) {
	val onOff = data.short
	val database = Protocol.nUrl(data)
	val action: String
	// A positive short attaches the database, and zero or a negative value detaches it; for
	// example, 1 attaches.
	if(onOff > 0) {
		addRemoteDatabase(database)
		action = "attached"
	} else {
		removeRemoteDatabase(database)
		action = "detached"
	}
	info("Database ${string(database)} $action")
}

fun handleAgentHeartBeat(data: ByteBuffer) {
	// The fields are read in wire order: address, startup time, then the agent state.
	val source = Protocol.nUrl(data)
	val startup = data.long
	val agentState = BaseAgentState(data)
	fine("Agent [${agentState.id.hexString()}] status update received.")
	findAgent(agentState.id)?.let { agent ->
		Platform.runLater {
			agent.updateState(agentState, source, startup)
		}
	} ?: run {
		warn("Unknown agent status received: ${agentState.id.hexString()}")
		// An id of 0 is never looked up.
		if(0L != agentState.id) {
			// The lookup answers through a callback, and a null agent is ignored.
			managerService.findAgent(agentState.id) {
				if (it != null)
					newAgentAppeared(it, agentState, source, startup)
			}
		}
	}
}

private fun newAgentAppeared(a: Agent, agentState: AgentState, source: InetSocketAddress, startup: Long) {
	fine("New agent detected [${a.id.name}]")
	if(a.id.id in bannedAgents)
		return
	Platform.runLater {
		val wsa = WSAgent(a)
		// The agent is stored before the UI sees it; if storing fails, neither the view nor the
		// state is touched.
		if(!storeAgent(wsa)) {
			warn("Agent failed to store.")
			return@runLater
		}
		//there is no agent in db - add it first and then UI
		val ac = controllersRegistry[UIMain.BASE_VIEW.VIEW_AGENTS.baseName] as UIAgents
		ac.addNewAgent(wsa)
		wsa.updateState(agentState, source, startup)
	}
}
