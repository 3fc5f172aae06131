/*
 * Ignores the reply buffer and reports true for every password update response.
 */
package com.gardedor.ws.server

import java.nio.ByteBuffer

internal object ServerConnectionUpdateUserPasswordClosure : (ByteBuffer) -> Boolean {
	override fun invoke(buffer: ByteBuffer) = true
}
