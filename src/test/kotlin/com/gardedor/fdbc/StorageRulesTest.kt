package com.gardedor.fdbc

import com.gardedor.api.fdbc.TimeRange
import com.gardedor.common.Version
import com.gardedor.fdbc.storage.CallsVerifier
import com.gardedor.fdbc.storage.DatabaseStorage
import com.gardedor.fdbc.storage.SymbolsVerifier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.RandomAccessFile

class StorageRulesTest {

    @TempDir
    lateinit var tmp: File

    @Test
    fun `verifiers accept the storage and reject a damaged one`() {
        val s = TestStorage(tmp)
        val db = s.db.absolutePath
        assertTrue(CallsVerifier.validateCallsStorage(db))
        assertTrue(SymbolsVerifier.validateSymbolsStorage(db))
        assertEquals(Version.CURRENT.netVersion, DatabaseStorage.getDatabaseVersion(db).netVersion)

        // a root call record with a broken mark
        val calls = s.db.walkTopDown().single { it.name == "${s.day}.${s.hour}" }
        RandomAccessFile(calls, "rw").use { it.seek(0x44); it.writeLong(0) }
        assertFalse(CallsVerifier.validateCallsStorage(db))
        // calls cut short
        RandomAccessFile(calls, "rw").use { it.setLength(96 + 20) }
        assertFalse(CallsVerifier.validateCallsStorage(db))

        // a symbols section whose class record has a broken header
        val section = File(s.db, "symbols/1").apply { mkdirs() }
        File(s.db, "symbols").listFiles { f -> f.isFile }!!.forEach { it.copyTo(File(section, it.name)) }
        assertTrue(SymbolsVerifier.validateSymbolsStorage(db))
        RandomAccessFile(File(section, "cls"), "rw").use { it.seek(16); it.writeInt(0) }
        assertFalse(SymbolsVerifier.validateSymbolsStorage(db))

        File(s.db, "symbols").deleteRecursively()
        assertFalse(SymbolsVerifier.validateSymbolsStorage(db))
        assertEquals(Version.INVALID, DatabaseStorage.getDatabaseVersion(File(tmp, "none").absolutePath))
    }

    @Test
    fun `time ranges bound both ends and unbounded contains all`() {
        val r = TimeRange(1_000, 2_000)
        assertTrue(r.contains(1_000) && r.contains(2_000))
        assertFalse(r.contains(999) || r.contains(2_001))
        assertTrue(TimeRange.UNBOUNDED.contains(Long.MAX_VALUE))
        assertThrows(IllegalArgumentException::class.java) { TimeRange(2_000, 1_000) }
    }
}
