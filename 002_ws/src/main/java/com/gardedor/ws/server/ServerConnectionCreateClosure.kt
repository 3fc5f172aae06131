/*
 * Accepts a response buffer, reads nothing from it and always returns true.
 */
package com.gardedor.ws.server

import java.nio.ByteBuffer

internal object ServerConnectionCreateClosure : (ByteBuffer) -> Boolean {

    override fun invoke(buffer: ByteBuffer): Boolean = true

}
