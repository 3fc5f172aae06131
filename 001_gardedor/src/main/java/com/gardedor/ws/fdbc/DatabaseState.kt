/*
 * Decodes a database's agent and FDBC listener addresses from a ByteBuffer, in that order, and
 * tags them with their source and online flag.
 */
package com.gardedor.ws.fdbc

import com.gardedor.common.Utils
import java.net.InetSocketAddress
import java.nio.ByteBuffer

class DatabaseState {

    val agentListener: InetSocketAddress
    val fdbcListener: InetSocketAddress
    val source: InetSocketAddress
    val online: Boolean

    constructor(bb: ByteBuffer, source: InetSocketAddress, online: Boolean){
        // Agent Listener Address
        val agentHost = Utils.decodeHost(bb)
        // Masking makes the port unsigned, so a raw short of -1 becomes 65535.
        val serverPort = bb.short.toInt() and 0xFFFF
        // FDBC Listener Address
        val fpuHost = Utils.decodeHost(bb)
        val fpuPort = bb.short.toInt() and 0xFFFF
        // Skip the three trailing longs
        bb.long
        bb.long
        bb.long
        this.source = source
        this.online = online
        agentListener = InetSocketAddress(agentHost, serverPort)
        fdbcListener = InetSocketAddress(fpuHost, fpuPort)
    }
}
