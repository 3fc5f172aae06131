/*
 * Shared helpers: a UTF-8-safe length cut, UUID and address strings, and a Long sum over
 * iterables.
 */
package com.gardedor.ws.extensions

import java.net.InetSocketAddress
import java.util.UUID
import kotlin.experimental.and

/**
 * Cuts the bytes at maxSize and drops trailing continuation bytes. The cut is kept only if the
 * last lead byte has all its continuation bytes; otherwise that lead byte is dropped too. For
 * example, a 3-byte character cut after 2 bytes is removed. The result is the char count of what
 * remains.
 */
fun validUTF8CharsLen(s: String, maxSize: Int) : Int {
    check(maxSize > 1)
    val bytes = s.toByteArray()
    if (bytes.size <= maxSize) return s.length
    val head = bytes.slice(0..(maxSize-1))
    // drop trailing UTF-8 continuation bytes
    val list = head.dropLastWhile {
        it.and(0xC0.toByte()) == 0x80.toByte()
   }
    val trail = head.size - list.size
    val lead = list.lastOrNull()?.toInt()?.and(0xFF) ?: 0
    val need = when { lead >= 0xF0 -> 3; lead >= 0xE0 -> 2; lead >= 0xC0 -> 1; else -> 0 }
    val nw = (if (trail >= need) head else list.dropLast(1)).toByteArray()
    return String(nw).length
}

fun UUID.name() : String =
        "${leastSignificantBits.hexString()}.${mostSignificantBits.hexString()}"

fun InetSocketAddress.string() : String =
        "${this.address.hostAddress}:${this.port}"

inline fun <T> Iterable<T>.sumByLong(selector: (T) -> Long): Long {
    var sum: Long = 0
    for (element in this) {
        sum += selector(element)
    }
    return sum
}
