/*
 * Reads an instance from a buffer in this order: a skipped long, a type byte, then a string that
 * must be non-null.
 */
package com.gardedor.ws.model

import com.gardedor.api.AgentId
import com.gardedor.ws.extensions.readString

import java.nio.ByteBuffer

fun ByteBuffer.getApplicationInstance(): ApplicationInstance {
    // the leading long is not used
    getLong()
    val atype = get()
    return AgentId(
        checkNotNull(readString()),
        AgentId.AgentType.from(atype)
    )
        .let { ApplicationInstance(it) }
}
