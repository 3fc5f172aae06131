/*
 * Decodes notifications pushed by the manager about agents and remote databases. handleAgentData
 * walks a buffer of records, each tagged by one id byte, and passes heartbeats to
 * handleAgentHeartBeat. A heartbeat for a locally known agent updates it on the JavaFX thread. For
 * an unknown agent, managerService is asked for its details, and newAgentAppeared stores it and
 * adds it to the Agents view unless it is banned.
 */
package com.gardedor.ws.fdbc.manager

import com.gardedor.common.AgentState
import com.gardedor.core.BaseAgentState
import com.gardedor.core.protocol.AgentDataId
import com.gardedor.core.protocol.Protocol
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.managerService
import com.gardedor.ws.fdbc.Agent
import com.gardedor.ws.misc.hexString
import com.gardedor.ws.service.info
import com.gardedor.ws.service.fine
import com.gardedor.ws.service.severe
import com.gardedor.ws.misc.string
import com.gardedor.ws.service.warn
import com.gardedor.ws.model.WSAgent
import com.gardedor.ws.model.findAgent
import com.gardedor.ws.model.storeAgent
import com.gardedor.ws.service.addRemoteDatabase
import com.gardedor.ws.service.bannedAgents
import com.gardedor.ws.service.removeRemoteDatabase
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.agents.UIAgents

import java.net.InetSocketAddress
import java.nio.ByteBuffer

import javafx.application.Platform

fun handleAgentData(response: ByteBuffer) {
    loop@ while (response.hasRemaining()) {
        // For any id other than HEART_BEAT, the id is logged and the loop reads the following byte
        // as the next record id.
        val agentDataId = AgentDataId.fromValue(response.get())
        when (agentDataId) {
            AgentDataId.HEART_BEAT -> {
                handleAgentHeartBeat(response)
                continue@loop
            }
            else -> {
            }
        }
        severe("Unsupported agent data on manager: $agentDataId")
    }
}

fun handleDatabaseData(data: ByteBuffer) {
    // A positive short attaches the database address read next; zero or a negative value detaches
    // it.
    val onOff = data.short
    val database = Protocol.nUrl(data)
    val action = if (onOff > 0) {
        addRemoteDatabase(database)
        "attached"
    } else {
        removeRemoteDatabase(database)
        "detached"
    }
    info("Database ${database.string()} $action")
}

fun handleAgentHeartBeat(data: ByteBuffer) {
    // The fields are read in a fixed order: source address, startup time, then the agent state.
    val source = Protocol.nUrl(data)
    val startup = data.long
    val agentState = BaseAgentState(data)
    fine("Agent [${hexString(agentState.id)}] status update received.")
    findAgent(agentState.id)?.let {
        // UI-bound state changes are posted to the JavaFX application thread, and the return skips
        // the unknown-agent path.
        Platform.runLater {
            it.updateState(agentState, source, startup)
        }
        return
    }

    warn("Unknown agent status received: ${hexString(agentState.id)}")
    // An id of 0 is never looked up, and a null lookup result is ignored.
    if (0L != agentState.id) {
        // ask the manager for details of the agent not known locally yet
        managerService.findAgent(agentState.id) {
            it?.let {
                newAgentAppeared(it, agentState, source, startup)
            }
        }
    }
}

private fun newAgentAppeared(a: Agent, agentState: BaseAgentState, source: InetSocketAddress, startup: Long) {
    fine("New agent detected [${a.id.name}]")
    // Banned agents are dropped before any WSAgent is created.
    if (bannedAgents.contains(a.id.id)) {
        return
    }
    Platform.runLater {
        val wsa = WSAgent(a)

        // The agent is added to the Agents controller and given its first state only when storing
        // succeeds.
        if (!storeAgent(wsa))
            warn("Agent failed to store.")
        else {
            val ac = controllersRegistry[UiMain.VIEW.Agents.baseName] as UIAgents
            ac.addNewAgent(wsa)
            wsa.updateState(agentState, source, startup)
        }
    }
}
