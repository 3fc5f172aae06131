/*
 * Small helpers for strings, UUIDs, socket addresses and summing longs.
 */
package com.gardedor.ws.extensions

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.util.UUID

fun String.validUTF8CharsLen(maxSize: Int): Int {
    check(maxSize > 1)
    val bytes = this.toByteArray(StandardCharsets.UTF_8)
    if (bytes.size <= maxSize) {
        return this.length
    } else {
        var end = maxSize
        // Back up over UTF-8 continuation bytes (10xxxxxx) so the cut falls on a character start;
        // for "aé" with maxSize 2, end moves from 2 to 1, giving 1 character.
        while (end > 0 && (bytes[end].toInt() and 0xc0) == 0x80) end--
        return String(bytes.slice(0 until end)
                .toByteArray(), StandardCharsets.UTF_8).length
    }
}

fun UUID.name() = "${leastSignificantBits.hexString()}.${mostSignificantBits.hexString()}"

fun InetSocketAddress.string() = this.address.hostAddress + ":" + this.port

fun <T> Iterable<T>.sumByLong(selector : (T) -> Long) : Long {
    var sum = 0L
    for (element in this) {
        sum += selector(element)
    }
    return sum
}
