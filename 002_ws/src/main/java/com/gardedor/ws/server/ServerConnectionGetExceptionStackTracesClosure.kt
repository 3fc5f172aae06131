/*
 * Returns a leading long paired with every non-null string read until the buffer is empty, in wire
 * order; null strings are skipped.
 */
package com.gardedor.ws.server

import com.gardedor.ws.extensions.readString

import java.nio.ByteBuffer

internal object ServerConnectionGetExceptionStackTracesClosure : (ByteBuffer) -> Pair<Long, List<String>> {
	
	override fun invoke(it: ByteBuffer): Pair<Long, List<String>> {
		val stackTraces = ArrayList<String>()
		val thruTime = it.long
		while (it.hasRemaining()) {
			val s = it.readString() ?: continue
			stackTraces.add(s)
		}
		return Pair(thruTime, stackTraces)
	}
}
