package com.gardedor.ws.model

import com.gardedor.ws.extensions.getUUID
import com.gardedor.ws.extensions.putString
import com.gardedor.ws.extensions.putUUID
import com.gardedor.ws.extensions.readString
import java.nio.ByteBuffer
import java.util.UUID

/**
 * What the Manager keeps beside a profile: its label, who made and last edited it, whether it has an active version
 * and the application it is for.
 */
class ProfileInfo(
    val id: UUID,
    var label: String,
    val author: String,
    val editor: String = author,
    val editDate: Long = System.currentTimeMillis(),
    var active: Boolean = false,
    var application: Application? = null
) {

    constructor(bb: ByteBuffer) : this(
        requireNotNull(bb.getUUID()),
        bb.readString() ?: "",
        bb.readString() ?: "",
        bb.readString() ?: "",
        bb.long,
        bb.get().toInt() != 0,
        bb.readString()?.let { Application(it) }
    )

    /**
     * Layout: uuid id, str label, str author, str editor, i64 editDate (epoch ms), u8 active (0/1),
     * str application name (empty: none). Read back by the [ByteBuffer] constructor.
     */
    fun encode(): ByteBuffer {
        val size = 16 +
                2 + label.toByteArray().size +
                2 + author.toByteArray().size +
                2 + editor.toByteArray().size +
                8 +
                1 +
                2 + (application?.name?.toByteArray()?.size ?: 0)
        return ByteBuffer.allocate(size).apply {
            putUUID(id)
            putString(label)
            putString(author)
            putString(editor)
            putLong(editDate)
            put((if (active) 1 else 0).toByte())
            putString(application?.name)
            rewind()
        }
    }
}
