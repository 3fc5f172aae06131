/*
 * Treats any update reply as success, returning true without reading the buffer.
 */
package com.gardedor.ws.server

import java.nio.ByteBuffer

internal object ServerConnectionUpdateClosure : (ByteBuffer) -> Boolean {
    override fun invoke(buffer: ByteBuffer): Boolean {
        return true
    }
}
