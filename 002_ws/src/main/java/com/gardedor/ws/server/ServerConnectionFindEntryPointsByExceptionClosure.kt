/*
 * Decodes entry points and the symbols that follow them, then stores the symbols in the shared
 * symbolsCache. It then names each entry point's root class, method and thread from that cache, so
 * the symbols must be stored before the lookups run.
 */
package com.gardedor.ws.server

import com.gardedor.api.SymbolType
import com.gardedor.ws.extensions.readSymbol
import com.gardedor.ws.model.EntryPoint
import com.gardedor.ws.model.readEntryPoint
import com.gardedor.ws.service.symbolsCache

import java.nio.ByteBuffer

internal object ServerConnectionFindEntryPointsByExceptionClosure : (ByteBuffer) -> List<EntryPoint> {
    override fun invoke(buffer: ByteBuffer): List<EntryPoint> {
        // Masked to unsigned, so a count of 0xFFFF gives 65535 rather than -1.
        val rootCallsCount = buffer.short.toInt() and 0xffff
        val result = (0 until rootCallsCount).map { buffer.readEntryPoint() }
        // All bytes after the entry points are read as symbols.
        while (buffer.hasRemaining()) {
            symbolsCache.addSymbol(buffer.readSymbol())
        }
        for (rc in result) {
            symbolsCache.getSymbol(SymbolType.CLASS, rc.root.cid)?.apply {
                rc.root.className = name
            }
            symbolsCache.getSymbol(SymbolType.METHOD, rc.root.mid)?.apply {
                rc.root.methodName = name
                rc.root.methodSignature = description
            }
            symbolsCache.getSymbol(SymbolType.THREAD, rc.threadId)?.apply {
                rc.thread = name
            }
        }
        return result
    }

}
