/*
 * Decodes binary agent payloads from a ByteBuffer and applies them to the model and JavaFX views.
 * Each handler reads fields in a fixed order that must match the sender's layout. The online-data
 * and heartbeat handlers loop over repeated records until the buffer is empty. Offline and
 * heartbeat handling post their UI work through Platform.runLater, while online data updates the
 * view on the calling thread.
 */
package com.gardedor.ws.comm

import com.gardedor.common.protocol.Protocol
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.Application
import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.addAgentIfAbsent
import com.gardedor.ws.model.getAgentStateReport
import com.gardedor.ws.model.removeAgentConnection
import com.gardedor.ws.service.finer
import com.gardedor.ws.service.info
import com.gardedor.ws.ui.UiMain
import com.gardedor.ws.ui.agents.AgentsView
import com.gardedor.ws.ui.online.FaultsView

import java.nio.ByteBuffer

import javafx.application.Platform

fun handleAgentOffline(data: ByteBuffer) {
    val connId = ApplicationInstance.ConnectionId(data.long)
    // Removing the agent and updating the view both run later on the JavaFX application thread.
    Platform.runLater {
        val agent = removeAgentConnection(connId)
        if (agent != null) {
            info("Agent ${agent.agent.id} went offline.")
            val uiAgents = controllersRegistry[UiMain.VIEW.Agents.baseName] as AgentsView
            uiAgents.removeFromView(agent)
        }
    }
}

fun handleOnlineData(data: ByteBuffer) {
    // If the Online view is absent or not a FaultsView, this returns without reading the buffer.
    val uiOnline = controllersRegistry[UiMain.VIEW.Online.baseName] as? FaultsView ?: return
    // One timestamp is shared by every record in this payload.
    val now = System.currentTimeMillis()

    // Each record is 45 bytes: four longs, three ints and one byte.
    while (data.hasRemaining()) {
        val appId = Application.Id(data.long)
        val threadsCount = data.long
        val totalCollected = data.long
        val totalRootExceptions = data.long
        val level0Count = data.int
        val level1Count = data.int
        val level2Count = data.int
        val eventsCount = data.get()

        // Skipping an unknown application is safe here because its record has already been fully
        // read, so the next record stays aligned.
        val application = APPLICATIONS[appId] ?: continue
        val onlineApp = uiOnline.addApplicationIfAbsent(application)
        onlineApp.level0Count = level0Count
        onlineApp.level1Count = level1Count
        onlineApp.level2Count = level2Count
        val total = (level0Count + level1Count + level2Count)
        // Integer division truncates. For counts 1, 1 and 1, levels 0 and 1 get 33 each and level
        // 2 takes the remainder of 34, so the total stays 100.
        val l0Percentage = if (total > 0) (level0Count * 100 / total) else 0
        val l1Percentage = if (total > 0) (level1Count * 100 / total) else 0
        val l2Percentage = if (total > 0) 100 - l0Percentage - l1Percentage else 0
        onlineApp.level0Percentage.set(l0Percentage)
        onlineApp.level1Percentage.set(l1Percentage)
        onlineApp.level2Percentage.set(l2Percentage)
        onlineApp.lastUpdate = now
        // The byte is signed, so counts above 127 read as negative and do not fire an alert.
        val alertFired = eventsCount > 0
        onlineApp.updateLoad(now, totalCollected, totalRootExceptions, threadsCount, alertFired)

        uiOnline.refreshAppTile(application.name, alertFired)
    }
}

fun handleAgentHeartBeat(data: ByteBuffer) {
    while (data.hasRemaining()) {
        val connectionId = ApplicationInstance.ConnectionId(data.long)
        // The field order is connection id, source, platform byte, JVM version byte, then the
        // state report.
        val source = Protocol.nUrl(data)
        val platform = data.get()
        val jvmVersion = data.get()
        val stateReport = data.getAgentStateReport()
        val agentId = stateReport.agent
        finer("Agent [${agentId.id}] status update received ($connectionId).")
        val application = Application(agentId.applicationName)
        // The agent is registered on this thread, and only its state update waits for the FX
        // thread.
        val agent = addAgentIfAbsent(application, connectionId, stateReport)
        // Each iteration's lambda captures that record's own values.
        Platform.runLater {
            agent.updateState(stateReport, source, platform, jvmVersion)
            val uiOnline = controllersRegistry[UiMain.VIEW.Online.baseName] as? FaultsView
            uiOnline?.addApplicationIfAbsent(application)
        }
    }
}
