package com.gardedor.ws.types

import com.gardedor.ws.extensions.putString
import com.gardedor.ws.extensions.readString
import java.nio.ByteBuffer

/**
 * A condition on a call parameter: the parameter named [pKey] whose value matches [pValue].
 */
data class ParameterCondition(val pKey: String, val pValue: TextPattern) {

    /**
     * Layout: str pKey, u8 pattern category, str pattern. Returns a new buffer, at position 0, whose capacity is
     * the encoded size.
     */
    fun encode(): ByteBuffer {
        return ByteBuffer.allocate(2 + pKey.toByteArray().size + pValue.size).apply {
            putString(pKey)
            pValue.put(this)
            rewind()
        }
    }
}

val ByteBuffer.parameterCondition: ParameterCondition
    get() {
        val key = requireNotNull(readString())
        return ParameterCondition(key, textPattern)
    }
