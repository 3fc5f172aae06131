/*
 * Decodes an EntryPoint and its root Call from a ByteBuffer in a fixed field order, reading the
 * buffer's relative position forward. It also writes and reads entry point ids as a short length
 * followed by that many bytes, and the two functions mirror each other.
 */
@file:JvmName("EntryPointKt")

package com.gardedor.ws.model

import com.gardedor.ws.extensions.readString
import java.nio.ByteBuffer

fun ByteBuffer.readEntryPoint(): EntryPoint {
    val rid = readEntryPointId()
    val aid = ApplicationInstance.Id(long)
    val tid = Symbol.Id(long)
    val totalCalls = int
    // The count is stored minus one and read back as unsigned 16-bit. A stored 5 gives 6, and a
    // stored -1 gives 0.
    val registeredCalls = (1 + short).toUShort().toInt()
    val exceptionsCount = short.toUShort().toInt()
    val mid = Symbol.Id(long)
    val cid = Symbol.Id(long)
    val eid = Symbol.Id(long)
    val timestamp = long
    // Reads duration as unsigned 32-bit, so an int of -1 becomes 4294967295.
    val duration = int.toLong() and 0xffffffffL
    val cpuTime = int.toLong() and 0xffffffffL
    val pHash = long
    val xHash = long
    // A length of zero or less means no stack trace. Otherwise the bytes are decoded with the
    // platform default charset.
    val excLen = short.toInt()
    val exceptionStackTrace = if (excLen > 0) {
        val best = ByteArray(excLen)
        get(best)
        String(best)
    } else {
        null
    }
    val params = readString()
    val root = Call(cid, mid, eid, duration, cpuTime, timestamp, pHash, xHash, 0, 0, exceptionStackTrace)
    root.parameters = params
    return EntryPoint(rid, aid, tid, totalCalls, registeredCalls, exceptionsCount, root)
}

fun ByteBuffer.putEntryPointId(rid: ByteArray) {
    putShort(rid.size.toShort())
    put(rid)
}

fun ByteBuffer.readEntryPointId(): ByteArray {
    val idSize = short
    return ByteArray(idSize.toInt()).also {
        get(it)
    }
}
