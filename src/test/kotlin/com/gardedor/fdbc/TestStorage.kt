package com.gardedor.fdbc

import com.gardedor.api.AgentId
import com.gardedor.common.Compression
import com.gardedor.common.Version
import com.gardedor.common.contrib.CRC32
import com.gardedor.fdbc.storage.Ext
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer

/**
 * Writes a small storage directory (<dir>/storage.db) in the format the fdbc.storage readers read:
 * one agent "shop.node1" with symbols, one KV key with values, and one root call with three calls.
 */
class TestStorage(val dir: File) {

    val db = File(dir, "storage.db")
    val agent = AgentId("shop.node1")
    private val agentDir = File(db, "data/" + java.lang.Long.toHexString(agent.id).uppercase())

    val day = 19724L                  // 2024-01-02
    val hour = 10L
    val t0 = day * DAY_MS + hour * HOUR_MS + 60_000L

    val classes = symbols("cls", "com/acme/Shop", "com/acme/Cart", "java/lang/IllegalStateException")
    val methods = symbols("mth", "checkout\u001F()V", "addItem\u001F(Ljava/lang/String;)V", "pay\u001F(I)Z")
    val threads = symbols("thr", "main")
    val keys = symbols("kvs", "heap", "CPU\u001Fusage")

    init {
        DataOutputStream(File(db, ".database").outputStream()).use { it.writeShort(Version.CURRENT.netVersion.toInt()) }
        agentDir.mkdirs()
        File(agentDir, "gardedor.id").writeBytes(agent.binary.copyOfRange(8, 72))
        // values of "heap" at t0, t0+15s, t0+30s; "CPU usage" has none
        File(agentDir, "kv").mkdirs()
        File(agentDir, "kv/$day.${keys.getValue("heap")}").writeBytes(
            ByteBuffer.allocate(48).apply { for (i in 0..2) { putLong(t0 + i * 15_000L); putLong(100L + i) } }.array())
        writeCalls()
    }

    private fun symbols(file: String, vararg names: String): Map<String, Long> {
        val ids = LinkedHashMap<String, Long>()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x46, 0x4c, 0x4f, 0x50, 0x53, 0x41, 0x52, 0, 0, 0, 0, 0, 0, 0, 0, 0))
        for (n in names) {
            ids[n] = out.size() / 16L
            val b = n.toByteArray()
            val size = (6 + b.size + 15) / 16 * 16
            out.write(ByteBuffer.allocate(size).putInt(0x1E001E).putShort(b.size.toShort()).put(b).array())
        }
        File(db, "symbols").mkdirs()
        File(db, "symbols/$file").writeBytes(out.toByteArray())
        return ids
    }

    private fun extension(vararg fields: Pair<Byte, String>): ByteArray {
        val data = ByteArrayOutputStream()
        for ((_, v) in fields) {
            val b = v.toByteArray()
            data.write(ByteBuffer.allocate(2 + b.size).putShort(b.size.toShort()).put(b).array())
        }
        return ByteBuffer.allocate(Ext.HEADER_SIZE + data.size() + fields.size)
            .putShort(1).putShort(fields.size.toShort()).putShort(data.size().toShort())
            .put(data.toByteArray()).put(fields.map { it.first }.toByteArray()).array()
    }

    private fun ByteBuffer.call(ts: Long, ext: Long, extSize: Int, cid: String, mid: String, eid: Long,
                                order: Int, dur: Int, depth: Int, flags: Int): ByteBuffer =
        putLong(ts).putLong(ext).putInt(extSize).putInt(classes.getValue(cid).toInt()).putInt(methods.getValue(mid).toInt())
            .putInt(eid.toInt()).putInt(order).putInt(dur / 2).putInt(dur).putShort(depth.toShort()).putShort(flags.toShort())

    private fun writeCalls() {
        // extension file: 16 bytes of an earlier root call, then this root call's records
        val params = extension(Ext.EXT_PARAMETERS to "item\u001Eapple\u001Equantity\u001E2")
        val exc = extension(Ext.EXT_EXCEPTION to "java.lang.IllegalStateException: boom")
        File(agentDir, "mc").mkdirs()
        File(agentDir, "mc/$day.$hour.x").writeBytes(ByteArray(16) + params + exc)

        val shop = "com/acme/Shop"
        val cart = "com/acme/Cart"
        val excId = classes.getValue("java/lang/IllegalStateException")
        val bb = ByteBuffer.allocate(96 + 3 * 48)
        // root: Shop.checkout, ended at t0+100, 100 ms, 4 invocations in all
        bb.call(t0 + 100, 0, 0, shop, "checkout\u001F()V", 0, 4, 100, 0, 0)
        bb.putLong(16).putInt(params.size + exc.size).putInt(threads.getValue("main").toInt())
            .putShort(1).putShort(3).putLong(6868922171017549407L)
        bb.position(96)
        bb.call(t0 + 40, 0, params.size, cart, "addItem\u001F(Ljava/lang/String;)V", 0, 1, 30, 1, 0x2)
        bb.call(t0 + 30, 0, 0, cart, "pay\u001F(I)Z", 0, 2, 10, 2, 0)
        bb.call(t0 + 90, params.size.toLong(), exc.size, shop, "pay\u001F(I)Z", excId, 3, 40, 1, 0x8)
        File(agentDir, "mc/$day.$hour").writeBytes(bb.array())
    }

    /** Packs the storage directory into a database archive, as Archive.extract reads it. */
    fun archive(file: File): File {
        val entries = ByteArrayOutputStream()
        db.walkTopDown().filter { it.isFile && it.name != ".database" }.forEach { f ->
            val path = ByteArray(256)
            val rel = "storage.db/" + f.relativeTo(db).invariantSeparatorsPath
            rel.toByteArray().copyInto(path)
            entries.write(ByteBuffer.allocate(272).putLong(0).put(path).putLong(f.length()).array())
            entries.write(f.readBytes())
        }
        val data = entries.toByteArray()
        val c = Compression.getDefault()
        val packed = ByteArray(c.compressBound(data.size))
        val csz = c.compress(data, data.size, packed)
        val crc = CRC32.crc32_8(ByteBuffer.wrap(data), 0)
        DataOutputStream(file.outputStream()).use {
            it.writeLong(5065510887297733153L)
            it.writeShort(Version.CURRENT.encoded.toInt())
            it.write(ByteBuffer.allocate(14).putShort(0).putInt(data.size).putInt(csz).putInt(crc).array())
            it.write(packed, 0, csz)
        }
        return file
    }

    companion object {
        const val DAY_MS = 86_400_000L
        const val HOUR_MS = 3_600_000L
    }
}
