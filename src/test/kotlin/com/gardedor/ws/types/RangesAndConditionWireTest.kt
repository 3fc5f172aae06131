package com.gardedor.ws.types

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.nio.ByteBuffer

class RangesAndConditionWireTest {

    @Test
    fun `time range, duration range and parameter condition are read back as written`() {
        val tr = TimeRange(1_700_000_000_000L, 1_700_000_360_000L)
        val dr = DurationRange(5, DurationRange.MAX)
        val pc = ParameterCondition("città", TextPattern(TextPattern.Category.REGEX, "al.*cé"))
        // requests are sized from encode()'s capacity, so it must be the encoded length
        val condition = pc.encode()
        val bb = ByteBuffer.allocate(16 + 8 + condition.capacity())
        bb.putTimeRange(tr)
        bb.putDurationRange(dr)
        bb.put(condition)
        bb.flip()

        // i64 from, i64 to (epoch ms), then i32 from, i32 to (ms)
        assertEquals(tr.from, bb.getLong(0))
        assertEquals(dr.to, bb.getInt(20))
        assertEquals(tr, bb.readTimeRange())
        assertEquals(dr, bb.readDurationRange())
        assertEquals(pc, bb.parameterCondition)
        assertFalse(bb.hasRemaining())
    }
}
