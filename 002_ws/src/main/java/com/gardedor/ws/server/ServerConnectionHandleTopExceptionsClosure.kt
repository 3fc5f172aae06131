/*
 * Decodes top exceptions: a symbol table comes first, then records of three longs (exception id,
 * total, root) until the buffer ends. Each id is resolved through the table.
 */
package com.gardedor.ws.server

import com.gardedor.ws.extensions.readSymbolsMap
import com.gardedor.ws.model.Symbol
import java.nio.ByteBuffer

internal object ServerConnectionHandleTopExceptionsClosure : (ByteBuffer)->List<TopException> {
    override fun invoke(buffer: ByteBuffer): List<TopException> {
        val top = arrayListOf<TopException>()
        val symbolsMap = buffer.readSymbolsMap()
        while(buffer.hasRemaining()){
            val exceptionId = Symbol.Id(buffer.long)
            val total = buffer.long
            val root = buffer.long

            // Records whose id is missing from the table are skipped. Their longs are already
            // consumed, so the next record stays aligned.
            top.add(TopException(symbolsMap[exceptionId]?:continue, total, root))
        }
        return top
    }
}
