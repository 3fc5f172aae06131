package com.gardedor.core

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.api.AgentId
import com.gardedor.common.AgentState
import com.gardedor.common.Version
import com.gardedor.core.protocol.Protocol
import com.gardedor.ws.model.AgentStateReport
import com.gardedor.ws.model.ApplicationInstance
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.UUID

/**
 * The state of an agent as the Manager forwards it in a heart beat: the agent's encoded id
 * (64 B: type, NUL-padded name) and version, followed by the state the agent encodes
 * ([AgentState.encode]): timestamp, database and configuration update times, configuration
 * id and hash, instrumented methods, dropped and sent calls, sent data size, CPU usage x 100,
 * database address, flags, total and free memory, logged warnings and errors.
 */
class BaseAgentState(bb: ByteBuffer) {
    val agentId: AgentId = AgentId(ByteArray(Protocol.GARDEDOR_ID_SIZE).also { bb.get(it) })
    val id: Long
        get() = agentId.id
    val version = Version(bb.short)

    val timestamp = bb.long
    val databaseUpdateTime = bb.long
    val configurationUpdateTime = bb.long
    val configuration: UUID?
    val configurationHash: Long
    val instrumentedMethods: Long
    val droppedCalls: Long
    val sentCalls: Long
    val sentSize: Long
    val cpuPercentageUsage100: Long
    val database: InetSocketAddress
    val flags: Short
    val totalMemory: Long
    val freeMemory: Long
    val warningsCount: Long
    val errorsCount: Long

    init {
        val uid1 = bb.long
        val uid2 = bb.long
        configuration = if (uid1 != 0L || uid2 != 0L) UUID(uid2, uid1) else null
        configurationHash = bb.long
        instrumentedMethods = bb.long
        droppedCalls = bb.long
        sentCalls = bb.long
        sentSize = bb.long
        cpuPercentageUsage100 = bb.long
        database = Protocol.nUrl(bb)
        flags = bb.short
        totalMemory = bb.long
        freeMemory = bb.long
        warningsCount = bb.long
        errorsCount = bb.long
    }

    val isHotMethodsEnabled: Boolean
        get() = flags.toInt() and AgentState.HOTMETHODS_ENABLED.toInt() != 0
    val isCpuEnabled: Boolean
        get() = flags.toInt() and AgentState.CPU_ENABLED.toInt() != 0
    val isDatabaseAssigned: Boolean
        get() = flags.toInt() and AgentState.DATABASE_ASSIGNED.toInt() != 0
    val isNetActivityEnabled: Boolean
        get() = flags.toInt() and AgentState.NET_ACTIVITY_ENABLED.toInt() != 0

    // the agent's logger level, INFO if the code is unknown
    val loggerLevel: AbstractLoggerLevel
        get() = (flags.toInt() and AgentState.LOGGER_MASK.toInt()).let { code ->
            AbstractLoggerLevel.values().lastOrNull { it.code == code } ?: AbstractLoggerLevel.INFO
        }

    /**
     * The state in the form of the newer generation's agent state report.
     * @param startup the agent's start time the heart beat carries
     */
    fun report(startup: Long) = AgentStateReport(
        startup,
        version,
        ApplicationInstance(agentId),
        timestamp,
        databaseUpdateTime,
        configurationUpdateTime,
        configuration,
        instrumentedMethods,
        droppedCalls,
        sentCalls,
        sentSize,
        cpuPercentageUsage100,
        (flags.toInt() and AgentState.LOGGER_MASK.toInt()).toShort(),
        isDatabaseAssigned,
        isCpuEnabled,
        isHotMethodsEnabled,
        isNetActivityEnabled,
        loggerLevel,
        totalMemory,
        freeMemory,
        warningsCount,
        errorsCount
    )
}
