/*
 * Turns the inbound byte stream into Message objects, one frame at a time. A frame is a 12-byte
 * header (magic, protocol version, payload size, an unused int) followed by the payload. The
 * payload is a body, possibly compressed, then a 4-byte int giving its uncompressed size. The two
 * fields carry state between decode calls, so a header and its payload may arrive in separate
 * reads. The uncompressed body is split into records of a type byte, a 4-byte length and that many
 * bytes, and any failed check closes the channel.
 */
package com.gardedor.ws.comm

import com.gardedor.common.Compression
import com.gardedor.common.Version
import com.gardedor.common.protocol.MessageType
import com.gardedor.common.protocol.net.Frame
import com.gardedor.common.protocol.net.Payload
import com.gardedor.ws.service.finer
import com.gardedor.ws.service.severe
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FrameDecoder : ByteToMessageDecoder() {
    /**
     * False until a header has been read; it is set back to false only after a whole payload has
     * been turned into messages.
     */
    private var isHeaderComplete: Boolean = false
    /**
     * Payload byte count taken from the last header, including the 4-byte original-size trailer.
     */
    private var dataToRead: Int = 0

    @Throws(IllegalStateException::class)
    private fun decodeHeader(bb: ByteBuf) {
        val magic = bb.readShort()
        if (magic != Frame.NET_MAGIC) {
            throw IllegalStateException("Message header corrupted!")
        }
        val protocolVersion = bb.readShort()
        if (Version.CURRENT.netVersion.toInt() != protocolVersion.toInt()) {
            throw IllegalStateException("Incompatible protocol version!")
        }
        val payloadSize = bb.readInt()
        if (payloadSize !in Payload.MIN_SZ..Payload.MAX_SZ) {
            throw IllegalStateException("Incorrect payload size: $payloadSize")
        }
        bb.readInt() // last header field, not used here

        this.isHeaderComplete = true
        this.dataToRead = payloadSize
    }

    override fun decode(ctx: ChannelHandlerContext?, bb: ByteBuf?, out: MutableList<Any>?) {
        finer("decoding ${bb?.readableBytes()}...")
        bb ?: return
        if (!this.isHeaderComplete) {
            if (bb.readableBytes() < Frame.HEADER_SZ) {
                return
            }
            runCatching {
                decodeHeader(bb)
                finer("Header decoded. Payload size: ${this.dataToRead}")
            }.onFailure {
                ctx?.close()
            }
            // Returns right after the header is consumed. Netty's ByteToMessageDecoder calls
            // decode again while bytes remain and the reader index has moved, so a payload that is
            // already buffered is handled in the same pass.
            return
        }

        // Waits until the whole payload is buffered and consumes nothing before then.
        if (bb.readableBytes() < this.dataToRead) {
            return
        }

        // Example: dataToRead 124 gives 120 body bytes followed by the 4-byte trailer.
        val compressedSize = this.dataToRead - 4

        val compressed = bb.readSlice(compressedSize)

        val originalSize = bb.readInt()
        // An original size smaller than the body cannot come from FrameEncoder, which sends either
        // raw bytes with equal sizes or compressed bytes that are strictly smaller.
        if (originalSize < compressedSize || originalSize > Payload.MAX_SZ + Frame.HEADER_SZ) {
            severe("Message corrupted!")
            ctx?.close()
            return
        }

        val data = ByteBuffer.allocate(originalSize).also { it.order(ByteOrder.BIG_ENDIAN) }
        var osz: Int

        // Equal sizes mean the body was sent uncompressed. For example, a 500-byte message
        // compressed to 120 bytes arrives with compressedSize 120 and originalSize 500 and is
        // inflated here.
        if (compressedSize < originalSize) {
            val ba = if (compressed.hasArray()) {
                // Copies only the slice's bytes out of the backing array, shifted by the slice's
                // array offset.
                compressed.array().copyOfRange(compressed.arrayOffset(), compressed.arrayOffset() + compressedSize)
            } else {
                ByteArray(compressedSize).also { compressed.readBytes(it) }
            }
            osz = Compression.getDefault().decompress(ba, compressedSize, data.array(), originalSize)
        } else {
            // No compression done
            compressed.readBytes(data)
            osz = originalSize
        }

        if (osz != originalSize) {
            severe("Message decompression failed!")
            ctx?.close()
            return
        }
        data.rewind()
        // Example: a type-A record of length 3 followed by a type-B record of length 0 takes 1+4+3
        // + 1+4 = 13 bytes. A length larger than the bytes remaining closes the channel.
        while (data.hasRemaining()) {
            val mtData = data.get()
            val mt = MessageType.fromValue(mtData)
            if (mt == MessageType.UNSPEC) {
                severe("Incorrect message type: $mtData. Data to read: ${data.remaining()}")
                ctx?.close()
                return
            }

            val msz = data.getInt()
            if (msz > data.remaining()) {
                severe("Incorrect message size.")
                ctx?.close()
                return
            }

            val msgData = ByteBuffer.allocate(msz).also { it.order(ByteOrder.BIG_ENDIAN) }
            data.get(msgData.array())
            out?.add(Message(mt, msgData))
            finer("Decoded message $mt of size $msz")
        }

        // Prepares for the next frame's header.
        this.isHeaderComplete = false
        this.dataToRead = 0

    }
}
