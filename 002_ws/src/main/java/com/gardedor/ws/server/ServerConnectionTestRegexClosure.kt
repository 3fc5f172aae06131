/*
 * Returns the single string read from the buffer, which may be null.
 */
package com.gardedor.ws.server

import com.gardedor.ws.extensions.readString
import java.nio.ByteBuffer

internal object ServerConnectionTestRegexClosure : (ByteBuffer) -> String? {
    override fun invoke(buffer: ByteBuffer): String? {
        return buffer.readString()
    }
}
