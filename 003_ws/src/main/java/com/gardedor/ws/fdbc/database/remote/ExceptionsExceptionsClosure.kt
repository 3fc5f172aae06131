package com.gardedor.ws.fdbc.database.remote

import java.nio.ByteBuffer

// Reads the top exceptions up to the end of the response: agent id, exception class id, total and
// root occurrences; per agent, exception class id -> [root occurrences, total occurrences]
internal object ExceptionsExceptionsClosure : (ByteBuffer) -> Map<Long, Map<Long, Array<Long>>> {

    override fun invoke(buffer: ByteBuffer): Map<Long, Map<Long, Array<Long>>> {
        val out = HashMap<Long, HashMap<Long, Array<Long>>>()
        while (buffer.hasRemaining()) {
            val aid = buffer.long
            val exceptionId = buffer.long
            val total = buffer.long
            val root = buffer.long

            out.getOrPut(aid) { HashMap() }[exceptionId] = arrayOf(root, total)
        }

        return out
    }
}
