package com.gardedor.ws.server

import java.nio.ByteBuffer

// The exception alias update response carries no payload.
internal object ServerConnectionUpdateExceptionAliasClosure : (ByteBuffer) -> Unit {
	/**
	 * The buffer is left untouched, and the caller receives Unit.
	 */
	override fun invoke(buffer: ByteBuffer) {

	}
}
