/*
 * Reads a leading long, then strings until the buffer is exhausted; reads that yield null are
 * skipped, so the list can be shorter than the entries sent.
 */
package com.gardedor.ws.server

import com.gardedor.ws.extensions.readString
import java.nio.ByteBuffer

internal object ServerConnectionGetExceptionStackTracesClosure : (ByteBuffer) -> Pair<Long, List<String>> {

    override fun invoke(it: ByteBuffer): Pair<Long, List<String>> {
        val stackTraces = mutableListOf<String>()
        val thruTime = it.long
        while(it.hasRemaining()) {
            it.readString()?.let { stackTraces.add(it) }
        }
        return thruTime to stackTraces
    }
}
