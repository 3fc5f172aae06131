/*
 * Decodes a binary reply into lists of method-execution statistics per application instance, with
 * one entry per fixed-width time section. A header gives the section width and the section count.
 * Blocks then repeat until the buffer is exhausted, each holding an instance followed by that many
 * fixed-size records.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.ApplicationInstance
import com.gardedor.ws.model.MethodExecution
import com.gardedor.ws.model.getApplicationInstance
import com.gardedor.ws.types.TimeRange

import java.nio.ByteBuffer

internal class ServerConnectionFindMethodExecutionsClosure (private val t0InSeconds: Long) : (ByteBuffer) -> Map<ApplicationInstance, List<MethodExecution>> {

    override fun invoke(buffer: ByteBuffer): Map<ApplicationInstance, List<MethodExecution>> {
        val result = LinkedHashMap<ApplicationInstance, List<MethodExecution>>()
        // The mask reads the value as unsigned 32-bit, so bytes ff ff ff ff give 4294967295 rather
        // than -1.
        val sectionWidth = buffer.int.toLong() and 0xffffffffL
        val sectionsCount = buffer.short.toInt() and 0xffff
        while (buffer.hasRemaining()) {
            val agent = buffer.getApplicationInstance()
            var n = 0
            val executions = ArrayList<MethodExecution>()
            for (i in 0 until sectionsCount) {
                val totalCount = buffer.int.toLong()
                val totalExceptions = buffer.int.toLong()
                val totalDuration = buffer.long
                // read to advance the buffer; not part of the result
                val minDuration = buffer.int.toLong()
                val maxDuration = buffer.int.toLong()
                // Section n spans whole seconds up to the next section's start minus one. With
                // t0InSeconds 100 and width 60, n=1 gives 160..219, scaled to milliseconds below.
                val t0 = t0InSeconds + n * sectionWidth
                val t1 = t0InSeconds + (n+1) * sectionWidth - 1
                val range = TimeRange(t0 * 1000, t1 * 1000)
                executions.add(MethodExecution(totalCount, totalExceptions, totalDuration, maxDuration, range))
                n++
            }
            // A repeated instance replaces its earlier list.
            result[agent] = executions
        }
        return result
    }
}
