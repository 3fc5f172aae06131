/*
 * Decodes the license map update reply into a License, or into null when the buffer has nothing
 * remaining.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.License
import java.nio.ByteBuffer

internal object ServerConnectionUpdateLicenseMapClosure : (ByteBuffer) -> License? {
	override fun invoke(buffer: ByteBuffer): License? =
		if (buffer.hasRemaining()) {
			License(buffer)
		} else {
			null
		}
}
