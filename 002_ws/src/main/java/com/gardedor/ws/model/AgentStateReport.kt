/*
 * An immutable snapshot of an agent's state. As a data class, its equality, hashCode and copy
 * cover every property: timestamps held as Long values, a version, counters, Boolean feature
 * switches, a logger level and memory totals.
 */
package com.gardedor.ws.model

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.common.Version
import java.util.UUID

data class AgentStateReport(
	val startup: Long,
	val version: Version,
	val agent: ApplicationInstance,
	val timeStamp: Long,
	val databaseUpdateTime: Long,
	val profileUpdateTime: Long,
	val profileId: UUID?,
	val instrumentedMethodsCount: Long,
	val instrumentedMethodIODroppedCount: Long,
	val callsSentCount: Long,
	val dataSentSize: Long,
	val cpuPercentageUsage100: Long,
	val flags: Short,
	val databaseAssigned: Boolean,
	val cpuEnabled: Boolean,
	val hotMethodsEnabled: Boolean,
	val netActivityEnabled: Boolean,
	val level: AbstractLoggerLevel,
	val totalMemory: Long,
	val freeMemory: Long,
	val warnsCount: Long,
	val errorsCnt: Long)
