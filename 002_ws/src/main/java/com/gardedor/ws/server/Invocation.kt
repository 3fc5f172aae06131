/*
 * Records agent, timestamp and a mutable value, so data-class equality and hash change when value
 * is updated.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.ApplicationInstance

data class Invocation(val agentId: ApplicationInstance.Id, val timestamp: Long, var value: Long)
