/*
 * Holds an agent's id plus, when known, its database address and committed configuration UUID. It
 * is built from an AgentId, from raw id bytes, or by decoding a record from a ByteBuffer. Equality
 * compares only the ids.
 */
package com.gardedor.ws.fdbc

import com.gardedor.api.AgentId
import com.gardedor.core.protocol.Protocol
import com.gardedor.ws.service.severe
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class Agent {
    val id: AgentId
    var database: InetSocketAddress? = null
        private set
    var configuration: UUID? = null
        private set

    constructor(id: AgentId) {
        this.id = id
    }

    constructor(agentIdBinary: ByteArray) {
        // The bytes are copied into a big-endian buffer and rewound, so AgentId reads from
        // position zero.
        this.id = AgentId(ByteBuffer.allocate(agentIdBinary.size).apply {
            order(ByteOrder.BIG_ENDIAN)
            put(agentIdBinary)
            rewind()
        })
    }

    constructor(agentIdBinary: ByteArray, fdbHost: InetAddress, fdbPort: Int, commitedUUID: UUID) : this(agentIdBinary) {
        configuration = commitedUUID
        database = InetSocketAddress(fdbHost, fdbPort)
    }

    constructor(bb: ByteBuffer) {
        val gardedorId = ByteArray(64)
        bb[gardedorId]
        id = AgentId(gardedorId)
        try {
            database = Protocol.nUrl(bb)
        } catch (ex: Exception) {
            severe(ex.message)
        }
        val uid1 = bb.long
        val uid2 = bb.long
        configuration = null
        // Two zero longs mean no configuration. The second long read becomes the most significant
        // half, so uid1=1 and uid2=2 give UUID(2, 1).
        if (uid1 != 0L || uid2 != 0L) {
            configuration = UUID(uid2, uid1)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Agent)
            return false
        if (other === this)
            return true
        return other.id.id == id.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
