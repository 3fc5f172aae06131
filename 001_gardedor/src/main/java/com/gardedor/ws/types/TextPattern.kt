package com.gardedor.ws.types

import com.gardedor.ws.extensions.putString
import java.nio.ByteBuffer

/**
 * A text pattern and the way it is matched.
 */
data class TextPattern(val category: Category, val pattern: String) {

    enum class Category(val b: Byte, val display: String) {
        CONTAINS(1, "contains"),
        EXACT(2, "exact"),
        REGEX(3, "regex");
    }

    /**
     * Encoded size in bytes.
     */
    val size: Int
        get() = 1 + 2 + pattern.toByteArray().size

    // u8 category, str pattern (read back by [textPattern])
    fun put(bb: ByteBuffer) {
        bb.put(category.b)
        bb.putString(pattern)
    }
}
