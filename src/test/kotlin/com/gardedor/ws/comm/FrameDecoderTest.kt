package com.gardedor.ws.comm

import com.gardedor.common.protocol.MessageType
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufUtil
import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.ByteBuffer

class FrameDecoderTest {

    private fun message(type: MessageType, body: ByteArray): ByteBuffer =
        ByteBuffer.allocate(5 + body.size).put(type.rawValue).putInt(body.size).put(body).flip()

    // a frame as the client's own encoder makes it, in a heap buffer
    private fun frame(vararg messages: ByteBuffer): ByteArray {
        val payload = ByteBuffer.allocate(messages.sumOf { it.limit() })
        messages.forEach { payload.put(it) }
        val encoder = EmbeddedChannel(FrameEncoder())
        encoder.writeOutbound(payload.flip())
        val out = encoder.readOutbound<ByteBuf>()
        return ByteBufUtil.getBytes(out).also { out.release() }
    }

    private fun body(m: Message): ByteArray = ByteArray(m.data.remaining()).also { m.data.get(it) }

    @Test
    fun `pushed messages are read from batched, split and compressed frames`() {
        val decoder = EmbeddedChannel(FrameDecoder())
        val offline = ByteBuffer.allocate(8).putLong(0x1234L).array()
        val response = ByteBuffer.allocate(11).putLong(42L).putShort(1).put(1).array()

        // two messages in one frame, arriving in two pieces
        val batched = frame(message(MessageType.PUSH_AGENT_OFFLINE, offline), message(MessageType.QUERY_RESPONSE, response))
        decoder.writeInbound(Unpooled.wrappedBuffer(batched.copyOfRange(0, 20)))
        assertNull(decoder.readInbound<Message>())
        decoder.writeInbound(Unpooled.wrappedBuffer(batched.copyOfRange(20, batched.size)))
        val first = decoder.readInbound<Message>()
        assertEquals(MessageType.PUSH_AGENT_OFFLINE, first.mt)
        assertArrayEquals(offline, body(first))
        val second = decoder.readInbound<Message>()
        assertEquals(MessageType.QUERY_RESPONSE, second.mt)
        assertArrayEquals(response, body(second))

        // a frame over the compression limit arrives LZ4-compressed
        val online = ByteArray(45 * 20) { (it % 45).toByte() }
        val bytes = frame(message(MessageType.PUSH_ONLINE_DATA, online))
        assertTrue(bytes.size < 12 + 5 + online.size + 4)
        decoder.writeInbound(Unpooled.wrappedBuffer(bytes))
        val pushed = decoder.readInbound<Message>()
        assertEquals(MessageType.PUSH_ONLINE_DATA, pushed.mt)
        assertArrayEquals(online, body(pushed))
        assertTrue(decoder.isOpen)
    }

    @Test
    fun `a frame of another protocol version closes the connection`() {
        val bytes = frame(message(MessageType.PUSH_AGENT_OFFLINE, ByteArray(8)))
        bytes[3] = (bytes[3] + 0x40).toByte()
        val decoder = EmbeddedChannel(FrameDecoder())
        decoder.writeInbound(Unpooled.wrappedBuffer(bytes))
        assertNull(decoder.readInbound<Message>())
        assertFalse(decoder.isOpen)
    }
}
