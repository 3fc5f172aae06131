/*
 * Turns an agent's hot-methods report buffer into a HotMethodsResult that maps each method to its
 * call counts.
 */
package com.gardedor.ws.server

import com.gardedor.common.protocol.AgentProtocol
import com.gardedor.ws.model.HotMethodsResult
import java.nio.ByteBuffer

internal object AgentQueriesPullHotMethodsClosure : (ByteBuffer) -> HotMethodsResult {

    override fun invoke(it: ByteBuffer): HotMethodsResult {
        val dump = AgentProtocol.decodeHotMethodsReportPayload(it)
        val result = HotMethodsResult()
        result.result = dump.hots
            .map { hm -> ("${hm.className.replace("/", ".")}\u001F${hm.method}" to Pair(hm.passedCalls, hm.calls)) }
            .toMap(mutableMapOf())
        return result
    }

}
