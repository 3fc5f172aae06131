package com.gardedor.ws.server

import java.nio.ByteBuffer

// The settings update response carries no payload.
internal object ServerConnectionUpdateSettingsClosure : (ByteBuffer) -> Unit {
	/**
	 * Any bytes left in the buffer are not consumed.
	 */
	override fun invoke(buffer: ByteBuffer) {

	}
}
