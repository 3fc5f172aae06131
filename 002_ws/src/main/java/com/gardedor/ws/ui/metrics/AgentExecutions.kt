/*
 * Holds a list of method executions with their largest duration, average, call-count and exception
 * values.
 */
package com.gardedor.ws.ui.metrics

import com.gardedor.ws.model.MethodExecution

internal data class AgentExecutions (
	val maxDuration: Long,
	val maxAvgDuration: Long,
	val maxTotalCounts: Long,
	val maxTotalExceptions: Long,
	val data: List<MethodExecution>
)
