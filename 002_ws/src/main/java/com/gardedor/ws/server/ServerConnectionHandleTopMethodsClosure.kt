/*
 * Decodes method call counts keyed by resolved class and method symbols. A symbol table is read
 * first, then records of three longs (class id, method id, count) until the buffer is empty.
 */
package com.gardedor.ws.server

import com.gardedor.ws.extensions.readSymbolsMap
import com.gardedor.ws.model.Symbol
import java.nio.ByteBuffer

internal object ServerConnectionHandleTopMethodsClosure : (ByteBuffer) -> Map<ClassMethod, Int>{
    override fun invoke(buffer: ByteBuffer): Map<ClassMethod, Int> {
        val response =linkedMapOf<ClassMethod,Int>()
        val symbolsMap = buffer.readSymbolsMap()
        while (buffer.hasRemaining()){
            val classId = Symbol.Id(buffer.long)
            val methodId = Symbol.Id(buffer.long)
            val count = buffer.long
            // A record is skipped if either id is missing from the table. A repeated class/method
            // pair overwrites the earlier count.
            response[ClassMethod(
                symbolsMap[classId]?:continue,
                symbolsMap[methodId]?:continue
            )] = count.toInt()
        }
        return response
    }
}
