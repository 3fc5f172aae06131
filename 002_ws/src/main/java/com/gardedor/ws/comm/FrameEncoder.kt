/*
 * Writes each outgoing ByteBuffer as one frame in the layout FrameDecoder reads: a 12-byte header
 * built by Frame.encode from the payload size, then the body, then a trailing int with the
 * uncompressed length. Compression is tried only when Compression.shouldCompress allows it. Its
 * output is kept only if it is non-empty and strictly smaller than the input; otherwise the raw
 * bytes are sent.
 */
package com.gardedor.ws.comm

import com.gardedor.common.Compression
import com.gardedor.common.protocol.net.Frame
import com.gardedor.ws.service.finer
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.MessageToByteEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FrameEncoder : MessageToByteEncoder<ByteBuffer>() {
    private fun encodeHeader(payloadSize: Int): ByteBuffer {
        val header = ByteBuffer.allocate(12)
        header.order(ByteOrder.BIG_ENDIAN)
        Frame.encode(header, payloadSize)
        return header
    }

    override fun encode(ctx: ChannelHandlerContext?, msg: ByteBuffer?, out: ByteBuf?) {
        msg ?: return

        val originalSize = msg.limit()
        finer("Encoding message of size $originalSize")

        if (Compression.shouldCompress(originalSize)) {
            val bytes = ByteArray(Compression.getDefault().compressBound(originalSize))
            // Reads the backing array from index 0 up to the limit, so msg must be array-backed.
            val csz = Compression.getDefault().compress(msg.array(), originalSize, bytes)
            // Example: a 500-byte message compressed to 120 bytes gets payload size 124. A result
            // of 500 bytes or 0 bytes falls through to the raw path.
            if (csz in 1..<originalSize) {
                val payloadSize = csz + 4
                val header = encodeHeader(payloadSize)
                out?.writeBytes(header)
                out?.writeBytes(bytes, 0, csz)
                out?.writeInt(originalSize)
                return
            }
        }
        // No compression, just send the message
        val payloadSize = originalSize + 4

        val header = encodeHeader(payloadSize)
        out?.writeBytes(header)
        // Writes from the buffer's position to its limit. Link.sendAndFlush rewinds the buffer
        // first, so this matches originalSize.
        out?.writeBytes(msg)
        out?.writeInt(originalSize)
        finer("Message encoded and sent ${out?.writerIndex()}.")
    }
}
