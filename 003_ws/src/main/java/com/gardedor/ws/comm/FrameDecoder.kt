/*
 * Decodes an inbound byte stream into Message objects in two phases tracked by the two fields.
 * First it checks a fixed header and records the payload length. On a later call, once that many
 * bytes are buffered, it reads the payload, decompresses it when it is smaller than its stated
 * original size, and splits it into typed messages. Any validation failure closes the channel. The
 * phase state lives in the instance, so each decoder can serve only one stream.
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
     * False while a header is awaited and true while the announced payload is awaited; it is reset
     * after each payload is split.
     */
    private var isHeaderComplete = false
    /**
     * Payload length from the last header; the payload branch waits until this many bytes are
     * buffered before reading any of them.
     */
    private var dataToRead = 0

    /**
     * Reads a short magic, a short protocol version, an int payload size and a trailing unused
     * int. It throws on any mismatch and sets the phase state only after every check passes.
     */
    private fun decodeHeader(bb: ByteBuf) {
        val magic = bb.readShort()
        if (magic != Frame.NET_MAGIC) {
            throw IllegalStateException("Message header corrupted!")
        }

        val protocolVersion = bb.readShort()
        if (Version.CURRENT.netVersion != protocolVersion) {
            throw IllegalStateException("Incompatible protocol version!")
        }

        val payloadSize = bb.readInt()
        if (payloadSize !in (Payload.MIN_SZ..Payload.MAX_SZ)) {
            throw IllegalStateException("Incorrect payload size: $payloadSize")
        }

        // last header field is not used
        bb.readInt()
        isHeaderComplete = true
        dataToRead = payloadSize
    }

    override fun decode(ctx: ChannelHandlerContext?, bb: ByteBuf?, out: MutableList<Any>?) {
        finer("decoding ${bb?.readableBytes()}...")
        if (bb == null) return

        if (!isHeaderComplete) {
            if (bb.readableBytes() < Frame.HEADER_SZ) return

            // A bad header makes decodeHeader throw; the failure is absorbed here and the
            // connection is closed instead.
            runCatching {
                decodeHeader(bb)
                finer("Header decoded. Payload size: $dataToRead")
            }.onFailure {
                ctx?.close()
            }
            // Once the header bytes are consumed, the base decoder's loop calls decode again to
            // look for the payload.
            return
        }

        if (bb.readableBytes() >= dataToRead) {

            // payload is the compressed block followed by its original size
            val compressedSize = dataToRead - 4
            val compressed = bb.readSlice(compressedSize)
            val originalSize = bb.readInt()

            if (originalSize < compressedSize || originalSize > Payload.MAX_SZ + Frame.HEADER_SZ) {
                severe("Message corrupted!")
                ctx?.close()
                return
            }

            val data = ByteBuffer.allocate(originalSize)
            data.order(ByteOrder.BIG_ENDIAN)

            // Equal sizes mean the block was stored uncompressed and is copied unchanged.
            if (compressedSize < originalSize) {
                val ba = if (compressed.hasArray() && compressed.arrayOffset() == 0 && compressed.readerIndex() == 0) {
                    compressed.array()
                } else {
                    ByteArray(compressedSize).also {
                        compressed.readBytes(it)
                    }
                }

                // Decompression must produce exactly originalSize bytes; any other count is
                // treated as corruption.
                val osz = Compression.getDefault().decompress(ba, compressedSize, data.array(), originalSize)
                if (osz != originalSize) {
                    severe("Message decompression failed!")
                    ctx?.close()
                    return
                }
            } else {
                compressed.readBytes(data)
            }

            // readBytes advanced the position, so it is reset to zero before parsing.
            data.rewind()

            // Each record is one type byte, a four-byte big-endian length, then that many bytes
            // copied into its own buffer.
            while(data.hasRemaining()) {
                val mtData = data.get()
                val mt = MessageType.fromValue(mtData)
                if (mt == MessageType.UNSPEC) {
                    severe("Incorrect message type: $mtData. Data to read: ${data.remaining()}")
                    ctx?.close()
                    return
                }

                val msz = data.int
                if (msz > data.remaining()) {
                    severe("Incorrect message size.")
                    ctx?.close()
                    return
                }

                val msgData = ByteBuffer.allocate(msz)
                msgData.order(ByteOrder.BIG_ENDIAN)
                data.get(msgData.array())

                val msg = Message(mt, msgData)
                out?.add(msg)

                finer("Decoded message $mt of size $msz")
            }

            // Clearing the state makes the next bytes parse as a new header.
            isHeaderComplete = false
            dataToRead = 0
        }
    }
}
