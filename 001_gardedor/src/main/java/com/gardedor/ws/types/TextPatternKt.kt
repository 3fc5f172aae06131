package com.gardedor.ws.types

import com.gardedor.ws.extensions.readString
import com.gardedor.ws.types.TextPattern.Category
import java.nio.ByteBuffer

// Reads a category byte followed by the pattern string.
val ByteBuffer.textPattern: TextPattern
    get() {
        val cat = get()
        val pattern = requireNotNull(readString())

        // An unknown category byte fails here, after the pattern string has already been read from
        // the buffer.
        val type = Category.values().firstOrNull { it.b == cat } ?: throw IllegalStateException()
        return TextPattern(type, pattern)
    }
