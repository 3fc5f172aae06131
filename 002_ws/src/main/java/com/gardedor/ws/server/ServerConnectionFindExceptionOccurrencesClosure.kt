/*
 * Decodes exception occurrences as 16-byte pairs of timestamp and count into Invocation records.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.ApplicationInstance

import java.nio.ByteBuffer

internal object ServerConnectionFindExceptionOccurrencesClosure : (ByteBuffer) -> List<Invocation> {

    override fun invoke(buffer: ByteBuffer): List<Invocation> {
        // Integer division drops a trailing partial record: 40 bytes give 2 records.
        val cnt = buffer.remaining() / 16
        val out = ArrayList<Invocation> (cnt)
        for (i in 0 until cnt) {
            val tstamp = buffer.long
            val count = buffer.long
            out.add (Invocation (ApplicationInstance.Id(0L), tstamp, count))
        }
        return out
    }

}
