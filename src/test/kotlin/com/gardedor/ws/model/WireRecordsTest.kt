package com.gardedor.ws.model

import com.gardedor.ws.extensions.putString
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.ByteBuffer
import java.util.UUID

class WireRecordsTest {

    @Test
    fun `a user encodes and decodes back with its permission bits`() {
        // one bit per permission, so that any set of them travels in one i64
        assertEquals(User.Permission.values().size, java.lang.Long.bitCount(combinedPermissions(User.Permission.values().toList())))

        val granted = listOf(User.Permission.ViewOnline, User.Permission.ManageExceptionsMapping)
        val user = User("jürgen", combinedPermissions(granted), lastLogin = 1_700_000_000_123L, createTime = 1_600_000_000_456L)
        val bb = user.encode()
        val back = bb.readUser()

        assertFalse(bb.hasRemaining())
        assertEquals("jürgen", back.username)
        assertEquals(granted, back.allPermissions)
        assertTrue(back.hasPermission(User.Permission.ViewOnline))
        assertFalse(back.hasPermission(User.Permission.ADMIN))
        assertEquals(user.createDate, back.createDate)
        assertEquals(1_700_000_000_123L, back.lastLogin)
    }

    @Test
    fun `profile infos read back one after another`() {
        // PROFILE_INFOS is a run of records up to the end of the body: each must know its own length
        val first = ProfileInfo(UUID.randomUUID(), "Caisse – été", "anna", "bob", 1_650_000_000_000L, true, Application("shop"))
        val second = ProfileInfo(UUID.randomUUID(), "plain", "carl")
        val a = first.encode()
        val b = second.encode()
        val bb = ByteBuffer.allocate(a.capacity() + b.capacity()).put(a).put(b).flip()

        for (expected in listOf(first, second)) {
            val back = ProfileInfo(bb)
            assertEquals(expected.id, back.id)
            assertEquals(expected.label, back.label)
            assertEquals(expected.author, back.author)
            assertEquals(expected.editor, back.editor)
            assertEquals(expected.editDate, back.editDate)
            assertEquals(expected.active, back.active)
            assertEquals(expected.application?.id, back.application?.id)
        }
        assertFalse(bb.hasRemaining())
    }

    @Test
    fun `an entry point record as the Manager lays it out decodes to its fields`() {
        val stack = "java.lang.IllegalStateException: locked"
        val bb = ByteBuffer.allocate(512)
        bb.putShort(3).put(byteArrayOf(7, 8, 9))      // id
        bb.putLong(11L).putLong(12L)                       // agent id, thread symbol
        bb.putInt(40).putShort(4).putShort(40_000.toShort()) // total calls, registered calls - 1, u16 exceptions
        bb.putLong(13L).putLong(14L).putLong(15L)          // method, class, exception symbols
        bb.putLong(1_700_000_000_000L)                     // timestamp
        bb.putInt(3_000_000_000L.toInt()).putInt(25)       // u32 duration, u32 cpu time
        bb.putLong(16L).putLong(17L)                       // parameters hash, exception hash
        bb.putShort(stack.length.toShort()).put(stack.toByteArray())
        bb.putString("user=alice")
        // a second record without exception text or parameters
        bb.putShort(1).put(1).putLong(21L).putLong(22L).putInt(1).putShort(0).putShort(0)
            .putLong(23L).putLong(24L).putLong(0L).putLong(5L).putInt(9).putInt(0).putLong(0L).putLong(0L)
            .putShort(0).putString(null)
        bb.flip()

        val ep = bb.readEntryPoint()
        assertArrayEquals(byteArrayOf(7, 8, 9), ep.id)
        assertEquals(ApplicationInstance.Id(11L), ep.agentId)
        assertEquals(Symbol.Id(12L), ep.threadId)
        assertEquals(40, ep.totalCallsCount)
        assertEquals(5, ep.registeredCalls)
        assertEquals(40_000, ep.exceptionsCount)
        with(ep.root) {
            assertEquals(Symbol.Id(13L), mid)
            assertEquals(Symbol.Id(14L), cid)
            assertEquals(Symbol.Id(15L), eid)
            assertEquals(1_700_000_000_000L, timestamp)
            assertEquals(3_000_000_000L, duration)
            assertEquals(25L, cpuTime)
            assertEquals(16L, pHash)
            assertEquals(17L, xHash)
            assertEquals(stack, exceptionStackTrace)
            assertEquals("user=alice", parameters)
        }

        val plain = bb.readEntryPoint()
        assertArrayEquals(byteArrayOf(1), plain.id)
        assertEquals(1, plain.registeredCalls)
        assertEquals(9L, plain.root.duration)
        assertNull(plain.root.exceptionStackTrace)
        assertNull(plain.root.parameters)
        assertFalse(bb.hasRemaining())
    }
}
