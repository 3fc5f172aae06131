package com.gardedor.common.protocol.net

import com.gardedor.common.Version
import com.gardedor.common.contrib.CRC32
import com.gardedor.common.protocol.MessageType
import com.gardedor.common.protocol.QueryResponseStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.ByteBuffer

class FrameTest {

    @Test
    fun `frame with one message is read back`() {
        val msg = MessageType.QUERY_RESPONSE.queryResponse(42L, QueryResponseStatus.SUCCESS, 8)
        msg.putLong(0x1234_5678_9ABCL)
        msg.flip()

        // header, message, original size (an uncompressed payload block)
        val payloadSize = msg.limit() + 4
        val header = ByteBuffer.allocate(Frame.HEADER_SZ)
        Frame.encode(header, payloadSize)
        val wire = ByteBuffer.allocate(Frame.HEADER_SZ + payloadSize).put(header).put(msg).putInt(msg.limit())
        wire.flip()

        val frame = Frame()
        wire.get(frame.header.array())
        assertEquals(payloadSize, frame.decode())
        frame.header.rewind()
        assertEquals(Frame.NET_MAGIC, frame.header.short)
        assertEquals(Version.CURRENT.netVersion, frame.header.short)
        assertEquals(payloadSize, frame.header.int)
        val crc = frame.header.int
        frame.header.putInt(8, 0)
        assertEquals(CRC32.crc32_8(frame.header, 0), crc)

        assertEquals(MessageType.QUERY_RESPONSE, MessageType.fromValue(wire.get()))
        assertEquals(8 + 2 + 8, wire.int)
        assertEquals(42L, wire.long)
        assertEquals(QueryResponseStatus.SUCCESS.rawValue, wire.short)
        assertEquals(0x1234_5678_9ABCL, wire.long)
        assertEquals(payloadSize - 4, wire.int)
        assertEquals(0, wire.remaining())
    }
}
