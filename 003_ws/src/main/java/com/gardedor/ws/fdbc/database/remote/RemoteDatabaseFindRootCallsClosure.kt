/*
 * Decodes a buffer of packed root-call records into RootCall objects until the buffer is
 * exhausted, using the query options to choose how each RootCall is built; any decoding failure is
 * logged and yields an empty list.
 */
package com.gardedor.ws.fdbc.database.remote

import com.gardedor.fdbc.RCallId
import com.gardedor.ws.fdbc.database.QueryOptions
import com.gardedor.ws.fdbc.database.RootCall
import com.gardedor.ws.service.fine
import com.gardedor.ws.service.severe

import java.nio.ByteBuffer

internal class RemoteDatabaseFindRootCallsClosure(private val options: QueryOptions) : (ByteBuffer) -> List<RootCall> {

    override fun invoke(it: ByteBuffer): List<RootCall> {

        val result = mutableListOf<RootCall>()
        try {

            while (it.hasRemaining()) {

                // Each record's header is read in this fixed order: agent id, call id, thread id,
                // then two unsigned 16-bit counts.
                val aid = it.long
                val id = RCallId(it)
                val threadId = it.int
                // Masking reads the short as unsigned, so 0xFFFF gives 65535 rather than -1.
                val errorsCount = it.short.toInt() and 0xFFFF
                val callsCount = it.short.toInt() and 0xFFFF

                val rc = RootCall(id, threadId, errorsCount, aid, it, !options.isResponseWithParametersSet())

                result.add(rc)

            }
            fine("${result.size} root calls processed!")

        } catch (tx: Throwable) {
            severe(exception = tx)
            // Clearing discards records decoded before the failure, so callers never receive a
            // partial list.
            result.clear()
        }

        return result

    }

}
