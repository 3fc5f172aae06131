/*
 * Builds binary exception queries, sends them over a DatabaseLink under a fresh request id, and
 * has the reply passed to the given callback. exceptions asks for top exceptions across several
 * agents and leaves decoding to ExceptionsExceptionsClosure, while exceptionOccurrences asks for
 * one exception on one agent and decodes the reply inline.
 */
package com.gardedor.ws.fdbc.database.remote

import com.gardedor.api.fdbc.DurationRange
import com.gardedor.api.fdbc.TimeRange
import com.gardedor.core.protocol.DatabaseQueryId
import com.gardedor.core.protocol.net.MessageType
import com.gardedor.ws.fdbc.comm.DatabaseLink
import com.gardedor.ws.fdbc.database.AbstractInvocation
import com.gardedor.ws.fdbc.database.Invocation
import com.gardedor.ws.fdbc.database.ResponseResult
import java.nio.ByteBuffer

internal fun exceptions(link: DatabaseLink, origins: Boolean, agents: Set<Long>, timeRange: TimeRange, durationRange: DurationRange, callback: (Map<Long, Map<Long, Array<Long>>>, ResponseResult) -> Unit) {
    val requestId = generateDatabaseRequestId()
    val originExc = if (origins) 1.toShort() else 0.toShort()
    // The size 12 + (2 + n) * 8 equals the 28 fixed bytes written below plus 8 per agent, so with
    // 2 agents it is 44 bytes.
    link.service(MessageType.DATABASE_QUERY.query(DatabaseQueryId.EXCEPTIONS_TOP.id, requestId, 12 + (2 + agents.size) * 8).apply {
        putShort(originExc)
        putLong(timeRange.from)
        putLong(timeRange.to)
        putInt(durationRange.from)
        putInt(durationRange.to)
        putShort(agents.size.toShort())
        for(a in agents)
            putLong(a)
    }, requestId, callback, ExceptionsExceptionsClosure)
}


internal fun exceptionOccurrences(link: DatabaseLink, agentId: Long, exceptionId: Int, range: TimeRange, durRange: DurationRange, isOrigin: Boolean, callback: (List<AbstractInvocation>, ResponseResult) -> Unit) {
    val qsize = 28 // size of (3 longs  + 1 int) in which long = 8 bytes and int = 4 bytes
    val requestId = generateDatabaseRequestId()
    link.service(MessageType.DATABASE_QUERY.query(DatabaseQueryId.EXCEPTIONS_OCCURS.id, requestId, qsize).apply {
        putLong(range.from)
        putLong(range.to)
        putLong(agentId)
        putInt(exceptionId)
    }, requestId, callback) { it: ByteBuffer ->
        val out = ArrayList<AbstractInvocation>()
        while (it.hasRemaining()) {
            val tstamp = it.getLong()
            // The count is read as unsigned 32-bit, so raw -1 becomes 4294967295 rather than a
            // negative count.
            val count = it.getInt().toLong().and(0xFFFFFFFF)
            out.add(Invocation(agentId, tstamp, count))
        }
        out
    }
}
