package com.gardedor.common

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.ByteBuffer

class CompressionTest {

    @Test
    fun `payload over the limit round-trips through LZ4 and LZF`() {
        val payload = ByteArray(4000) { (it % 37).toByte() }
        assertTrue(Compression.shouldCompress(payload.size))
        assertTrue(!Compression.shouldCompress(Compressable.COMPRESSION_LIMIT))

        for (c in listOf(Compression.getDefault(), Compression(Compression.CompressionAlgorithm.LZF))) {
            val out = ByteArray(c.compressBound(payload.size))
            val csz = c.compress(payload, payload.size, out)
            assertTrue(csz in 1 until payload.size)

            val back = c.tryUncompress(ByteBuffer.wrap(out, 0, csz), payload.size)
            assertEquals(payload.size, back.limit())
            assertArrayEquals(payload, back.array())
        }
    }
}
