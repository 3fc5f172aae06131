/*
 * Fills an entry point's call list from the buffer. It reads registeredCalls minus one base calls,
 * then short-prefixed parameter and exception string tables keyed by hash into the caller's maps.
 * It then resolves each call's text and builds the tree last.
 */
package com.gardedor.ws.server

import com.gardedor.ws.extensions.readString
import com.gardedor.ws.model.EntryPoint
import com.gardedor.ws.model.readBaseCall

import java.nio.ByteBuffer

internal class ServerConnectionGetEntryPointExecutionStackClosure(
		private val rc: EntryPoint,
		private val prmMap: MutableMap<Long, String>,
		private val excMap: MutableMap<Long, String>
) : (ByteBuffer) -> Unit {

	override fun invoke(it: ByteBuffer) {
		for (i in 0 until rc.registeredCalls-1) {
			val c = it.readBaseCall()
			rc.allInvokees.add(c)
		}
		
		val ss = it.short.toInt()
		for (i in 0 until ss) {
			val hash = it.long
			val s = it.readString()!!
			prmMap[hash] = s
		}
		val se = it.short.toInt()
		for (i in 0 until se) {
			val hash = it.long
			val s = it.readString()!!
			excMap[hash] = s
		}
		
		// Only calls with a nonzero hash and no text yet are resolved; a hash absent from the
		// tables yields a MISSING placeholder showing the hash.
		for (c in rc.allInvokees) {
			if (c.pHash != 0L && c.parameters == null) {
				val s = prmMap[c.pHash]
				c.parameters = s ?: "MISSING (${c.pHash})"
			}
			if (c.xHash != 0L && c.exceptionStackTrace == null) {
				val s = excMap[c.xHash]
				c.exceptionStackTrace = s ?: "MISSING (${c.xHash})"
			}
		}
		rc.buildTree()
	}
}
