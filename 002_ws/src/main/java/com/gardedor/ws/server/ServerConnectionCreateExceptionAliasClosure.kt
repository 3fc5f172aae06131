/*
 * Consumes a response buffer without reading it, returning Unit regardless of content.
 */
package com.gardedor.ws.server

import java.nio.ByteBuffer

internal object ServerConnectionCreateExceptionAliasClosure : (ByteBuffer) -> Unit {
    override fun invoke(buffer: ByteBuffer) {}
}
