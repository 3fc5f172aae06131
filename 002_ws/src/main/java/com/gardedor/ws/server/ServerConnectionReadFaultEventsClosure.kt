/*
 * Reads fault events back to back until no bytes remain. Each call to readFaultEvent must consume
 * exactly one record for the next to start aligned.
 */
package com.gardedor.ws.server

import com.gardedor.ws.model.FaultEvent
import com.gardedor.ws.model.readFaultEvent
import java.nio.ByteBuffer

internal object ServerConnectionReadFaultEventsClosure : (ByteBuffer)->List<FaultEvent>{
    override fun invoke(buffer: ByteBuffer): List<FaultEvent> {
        val events = arrayListOf<FaultEvent>()
        while(buffer.hasRemaining()){
            events.add(buffer.readFaultEvent())
        }
        return events
    }
}
