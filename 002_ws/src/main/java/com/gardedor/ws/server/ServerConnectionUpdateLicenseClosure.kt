/*
 * Decodes the license update reply: a string when bytes remain, otherwise an empty string, not
 * null.
 */
package com.gardedor.ws.server

import com.gardedor.ws.extensions.readString
import java.nio.ByteBuffer

internal object ServerConnectionUpdateLicenseClosure : (ByteBuffer) -> String? {
	override fun invoke(buffer: ByteBuffer): String? = if (buffer.hasRemaining()) buffer.readString() else ""
}
