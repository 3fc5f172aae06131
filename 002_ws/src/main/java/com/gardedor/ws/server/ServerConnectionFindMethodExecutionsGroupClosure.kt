/*
 * Decodes an int-prefixed list of execution groups, each a non-null name followed by stats from
 * readGroupStats, kept in wire order; a null name makes requireNotNull throw.
 */
package com.gardedor.ws.server

import com.gardedor.ws.extensions.readString

import java.nio.ByteBuffer

internal object ServerConnectionFindMethodExecutionsGroupClosure : (ByteBuffer) -> List<ExecutionGroup> {
	override fun invoke(it: ByteBuffer): List<ExecutionGroup> {
		val groupsCnt = it.int
		val result = ArrayList<ExecutionGroup>()
		for (gx in 0 until groupsCnt) {
			val groupName = requireNotNull(it.readString())
			val stats = readGroupStats(it)
			result.add(ExecutionGroup(groupName, stats))
		}
		return result
	}
}
