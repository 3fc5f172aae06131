/*
 * Reads and writes the binary fields of a shared wire layout on a ByteBuffer. Each call advances
 * the buffer's position, so fields must be read in the same order they were written. UUIDs are two
 * longs and strings carry a two-byte length prefix, and the composite readers chain these
 * primitive ones.
 */
package com.gardedor.ws.extensions

import com.gardedor.api.AgentId
import com.gardedor.api.SymbolType
import com.gardedor.common.SocketLink
import com.gardedor.common.protocol.Protocol
import com.gardedor.ws.model.Symbol
import java.nio.ByteBuffer
import java.util.UUID

fun ByteBuffer.getUUID(): UUID? {
    val lb = this.getLong()
    val mb = this.getLong()
    // Both halves zero decode as null; putUUID writes the least significant bits first, matching
    // this read order.
    return if (lb == 0L && mb == 0L) null else UUID(mb, lb)
}

fun ByteBuffer.putUUID(id : UUID) {
    this.putLong(id.leastSignificantBits)
    this.putLong(id.mostSignificantBits)
}

fun ByteBuffer.putString(s: String?) {
    val bs = s?.toByteArray()
    // the byte length is written as a short prefix
    val bSz = bs?.size ?: 0
    require(bSz < 32767)
    this.putShort(bSz.toShort())
    if (bs != null)
        this.put(bs)
}

fun ByteBuffer.readString(): String? {
    // The prefix is read as unsigned, and length zero returns null, so putString's null and empty
    // strings both read back as null.
    val len: Int = this.short.toInt() and 0xffff
    return if (len > 0) {
        val bs = ByteArray(len)
        this.get(bs)
        String(bs)
    } else {
        null
    }
}

fun ByteBuffer.readSymbol() = Symbol(
        this.long,
        requireNotNull(SymbolType.from(this.get())),
        requireNotNull(this.readString()))

fun ByteBuffer.readAgentId(): AgentId {
    this.long
    val type = this.get()
    val name = this.readString()
    return AgentId(name, AgentId.AgentType.from(type))
}

fun ByteBuffer.readSocketLink(): SocketLink {
    val lhs= Protocol.nUrl(this)
    val rhs=Protocol.nUrl(this)
    val inbound = this.long
    val outbound = this.long
    return SocketLink(lhs,rhs).apply {
        this.inbound = inbound
        this.outbound = outbound
    }

}

fun ByteBuffer.readSymbolsMap(): Map<Symbol.Id, Symbol> {
    val symbolsCount = this.short.toInt()
    val symbols = ArrayList<Symbol>()
    for (i in 0 until symbolsCount) {
        val symbol = this.readSymbol()
        symbols.add(symbol)
    }
    return symbols.associateBy { it.id }
}
