/*
 * Decodes Symbol records back to back until the buffer is empty, so each Symbol(it) call must
 * advance the position.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.Symbol

import java.nio.ByteBuffer

internal object ServerConnectionFindSymbolsClosure : (ByteBuffer) -> ArrayList<Symbol> {

	override fun invoke(it: ByteBuffer): ArrayList<Symbol> {
		val result = ArrayList<Symbol>()
		while (it.hasRemaining()) {
			result.add(Symbol(it))
		}
		return result
	}
}
