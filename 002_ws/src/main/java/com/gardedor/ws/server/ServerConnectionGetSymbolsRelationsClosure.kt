/*
 * Decodes method/class id pairs until the buffer is empty, each record being two longs with the
 * method id first. Fewer than sixteen trailing bytes make getLong throw BufferUnderflowException.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.Symbol
import java.nio.ByteBuffer

internal object ServerConnectionGetSymbolsRelationsClosure : (ByteBuffer) -> List<ClassMethodId> {
    override fun invoke(buffer: ByteBuffer): List<ClassMethodId> {
        val result = arrayListOf<ClassMethodId>()
        while(buffer.hasRemaining()){
            val methodId = Symbol.Id(buffer.long)
            val classId = Symbol.Id(buffer.long)
            result.add(ClassMethodId(methodId, classId))
        }
        return result
    }
}
