/*
 * Reads string pairs, exception class then alias, until the buffer is empty, into an
 * insertion-ordered map. A later pair for the same class replaces the earlier alias.
 */
package com.gardedor.ws.server

import com.gardedor.ws.extensions.readString
import java.nio.ByteBuffer

internal object ServerConnectionReadExceptionAliasesClosure : (ByteBuffer) -> Map<String,String>{
    override fun invoke(buffer: ByteBuffer): Map<String, String> {
        val aliases = linkedMapOf<String,String>()
        while (buffer.hasRemaining()){
            val exceptionClass = buffer.readString()
            val exceptionAlias = buffer.readString()
            // A null string in either slot stops parsing with IllegalStateException.
            aliases[checkNotNull(exceptionClass)] = checkNotNull(exceptionAlias)
        }
        return aliases
    }
}
