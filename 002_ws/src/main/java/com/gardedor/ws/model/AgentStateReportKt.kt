package com.gardedor.ws.model

import com.gardedor.api.AbstractLoggerLevel
import com.gardedor.api.AgentId
import com.gardedor.common.Version
import com.gardedor.ws.extensions.getUUID

import java.nio.ByteBuffer

/**
 * Arguments are evaluated left to right, so each get call consumes the buffer in wire order;
 * reordering arguments changes which bytes each field gets.
 */
fun ByteBuffer.getAgentStateReport(): AgentStateReport {
    // Set by the also call before the boolean and level arguments read it, which works only
    // because those arguments come after it.
    var flags: Short = 0
    return AgentStateReport(
        getLong(),
        Version(getShort()),
        ApplicationInstance(AgentId(this)),
        getLong(),
        getLong(),
        getLong(),
        getUUID(),
        getLong(),
        getLong(),
        getLong(),
        getLong(),
        getLong(),
        getShort()
            .also { flags = it }
            .let {
                (it.toInt() and ( //keep only bits 5-7 (the agent log level)
                        (1 shl 7) or
                        (1 shl 6) or
                        (1 shl 5)
                        )).toShort()
            },
        (flags.toInt() and 0x04 != 0),  // whether the instance has an assigned database
        (flags.toInt() and 0x02 != 0),  // cpu monitoring enabled?
        (flags.toInt() and 0x01 != 0),  // hot method detection enabled?
        (flags.toInt() and 0x08 != 0),   // net monitoring enabled?
        (flags.toInt() and 0xE0)
            .let {
                // Named so the inner lambda's it does not shadow it; the code compared is
                // unshifted, for example 0x20 rather than 1.
                val v = it
                // If several levels share a code, the last one wins.
                AbstractLoggerLevel.values()
                    .lastOrNull { it.code == v }
                    ?: AbstractLoggerLevel.INFO
            },  //map the level code to a logger level, INFO if unknown
        getLong(),
        getLong(),
        getLong(),
        getLong()
    )
}
