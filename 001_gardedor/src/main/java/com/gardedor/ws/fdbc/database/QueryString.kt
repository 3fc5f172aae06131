package com.gardedor.ws.fdbc.database

import java.nio.ByteBuffer
import java.nio.ByteOrder

const val PATTERN_MAX_LEN = 256

class QueryString(val pattern: String, val patternType: PATTERN) {
    enum class PATTERN(val v: Short, val n: String) {
        CONTAINS(1, "contains"),
        EXACT(2, "exact"),
        REGEX(3, "regex");
    }

    private val patternBytes: ByteArray

    init {
        // Rejects empty and whitespace-only patterns with IllegalArgumentException.
        require(!pattern.trim().isBlank())

        patternBytes = pattern.toByteArray()
        // Capping the pattern at 255 bytes keeps toShort lossless and the encoding at most 259
        // bytes.
        require(patternBytes.size < PATTERN_MAX_LEN)
    }

    /**
     * A query string is encoded as follows (big-endian):
     *
     * patternType        | 2 bytes | a short | pattern type code
     * pattern len        | 2 bytes | a short | Byte len of the UTF-8 encoded pattern
     * pattern            | N bytes |         | UTF-8 string, fewer than [PATTERN_MAX_LEN] bytes
     */
    fun encode(): ByteBuffer {
        val blen = patternBytes.size.toShort()

        // "abc" with EXACT encodes as 00 02 00 03 61 62 63, which is 7 bytes.
        return ByteBuffer.allocate(4 + blen).apply {
            order(ByteOrder.BIG_ENDIAN)
            putShort(patternType.v)
            putShort(blen)
            put(patternBytes)

            rewind()
        }
    }
}
