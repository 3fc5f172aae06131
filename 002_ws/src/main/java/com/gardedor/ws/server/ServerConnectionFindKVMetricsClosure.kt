/*
 * Decodes a key-value metric response. It first registers the listed application instances in
 * AGENTS, then reads 24-byte records of instance id, timestamp and value, passing each value
 * through the injected transform.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.AGENTS
import com.gardedor.ws.model.getApplicationInstance

import java.nio.ByteBuffer

internal class ServerConnectionFindKVMetricsClosure (private val transform: (Long) -> Long) : (ByteBuffer) -> List<Invocation> {

    override fun invoke(buffer: ByteBuffer): List<Invocation> {
        val out = ArrayList<Invocation>()
        val agentsCnt = buffer.short
        for (i in 0 until agentsCnt) {
            val agent = buffer.getApplicationInstance()
            // putIfAbsent keeps an instance already registered under the same id.
            AGENTS.putIfAbsent(agent.id, agent)
        }
        while (buffer.hasRemaining()) {
            val aid = ApplicationInstance.Id (buffer.long)
            val tstamp = buffer.long
            val value = transform(buffer.long)
            out.add (Invocation (aid, tstamp, value))
        }

        return out
    }

}
