/*
 * Accepts a response buffer and does nothing with it, returning Unit.
 */
package com.gardedor.ws.server

import java.nio.ByteBuffer

internal object ServerConnectionDeleteExceptionAliasClosure : (ByteBuffer) -> Unit {
    override fun invoke(buffer: ByteBuffer) {}
}
