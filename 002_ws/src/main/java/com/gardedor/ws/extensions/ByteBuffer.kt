/*
 * Reads and writes a binary layout on ByteBuffer. A string is a 16-bit byte length followed by
 * bytes in the default charset. A UUID is two longs, with the least significant half first.
 * Symbols, agent ids, socket links and symbol maps are read field by field from these parts, so
 * calls must match the order in which the data was written.
 */
package com.gardedor.ws.extensions

import com.gardedor.api.AgentId
import com.gardedor.api.SymbolType
import com.gardedor.common.SocketLink
import com.gardedor.common.protocol.Protocol
import com.gardedor.ws.model.Symbol
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Reads the least significant half first, the same order putUUID writes.
 */
fun ByteBuffer.getUUID() : UUID? {
    val lb = getLong()
    val mb = getLong()
    if (lb == 0L && mb == 0L)
        return null

    return UUID(mb, lb)
}

fun ByteBuffer.putUUID(id: UUID) {
    putLong(id.leastSignificantBits)
    putLong(id.mostSignificantBits)
}

fun ByteBuffer.putString(s: String?) {
    val bs = s?.toByteArray()
    val bSz = bs?.size ?: 0

    // The cap keeps the length a positive short; null and empty strings both write length 0.
    require(bSz < 32767) // todo: how to handle errors in a nice way?
    putShort(bSz.toShort())

    bs?.let { put(it) }
}

fun ByteBuffer.readString(): String? {
    // The mask reads the length as unsigned; length 0 gives null, so an empty string reads back as
    // null.
    val len = getShort().toInt().and(0xFFFF)
    val s = when {
        len > 0 -> {
            val bs = ByteArray(len)
            get(bs)
            String(bs)
        }
        else -> null
    }
    return s
}

fun ByteBuffer.readSymbol() : Symbol {
    val id = getLong()
    val bt = get()
    val type = requireNotNull(SymbolType.from(bt))
    val name = requireNotNull(readString())
    return Symbol(id = id, type = type, name = name)
}

fun ByteBuffer.readAgentId() : AgentId {
    // The serial is read only to move past its eight bytes.
    @Suppress("UNUSED_VARIABLE") val serial = getLong()
    val typeVal: Byte = get()
    val name = readString()
    return AgentId(name, AgentId.AgentType.from(typeVal))
}

fun ByteBuffer.readSocketLink(): SocketLink {
    val localAddress: InetSocketAddress = Protocol.nUrl(this)
    val remoteAddress: InetSocketAddress = Protocol.nUrl(this)
    val inbound = getLong()
    val outbound = getLong()
    val link = SocketLink(localAddress, remoteAddress)
    link.inbound = inbound
    link.outbound = outbound
    return link
}

fun ByteBuffer.readSymbolsMap(): Map<Symbol.Id, Symbol> {
    // The count is a signed short, so a count of 0 or below gives an empty map; a repeated id
    // keeps the last symbol.
    val symbolsCount = getShort().toInt()
    return (0 until symbolsCount).mapNotNull {
        // todo: better syntax?
        val symbol = readSymbol()
        symbol
    }.associateBy {
        it.id
    }
}
