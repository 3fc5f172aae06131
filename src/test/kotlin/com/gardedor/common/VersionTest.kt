package com.gardedor.common

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class VersionTest {

    @Test
    fun `encodes, parses back and netVersion drops the fix number`() {
        val v = Version("4.0.2")
        assertEquals(v, Version(v.encoded))
        assertEquals("4.0.2", Version(v.encoded).name)
        assertEquals(2, v.fixNumber)
        assertEquals((v.encoded.toInt() and 0x3F.inv()).toShort(), v.netVersion)

        val fix = Version("4.0.7")
        assertEquals(v.netVersion, fix.netVersion)
        assertNotEquals(v.encoded, fix.encoded)
        assertNotEquals(v.netVersion, Version("4.1.2").netVersion)
        assertEquals(Version(GardedorInfo.VERSION), Version.CURRENT)
    }
}
