package com.gardedor.ws.fdbc.database.remote

import com.gardedor.ws.fdbc.database.Invocation

import java.nio.ByteBuffer

// Reads the key values: (agent id, timestamp, value) records up to the end of the response
internal class RemoteDatabaseFindKVMetricsClosure(private val transform: (Long) -> Long) : (ByteBuffer) -> List<Invocation> {

    override fun invoke(buffer: ByteBuffer): List<Invocation> {
        val out = ArrayList<Invocation>()
        while (buffer.hasRemaining()) {
            val aid = buffer.long
            val tstamp = buffer.long
            val value = transform(buffer.long)
            out.add(Invocation(aid, tstamp, value))
        }

        return out
    }

}
