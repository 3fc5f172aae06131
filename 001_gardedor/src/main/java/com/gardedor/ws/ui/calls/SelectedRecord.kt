/*
 * Identifies one selected call record by agent, class, method and signature; timestamp defaults to
 * 0.
 */
package com.gardedor.ws.ui.calls

import com.gardedor.api.AgentId

data class SelectedRecord(val agentId: AgentId,
                          val className: String,
                          val methodName: String,
                          val methodSignature: String,
                          val timestamp: Long = 0L) {

}
