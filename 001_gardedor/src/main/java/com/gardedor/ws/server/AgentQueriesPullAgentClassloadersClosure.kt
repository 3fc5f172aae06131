/*
 * Decodes an agent's class-loader status payload from a byte buffer into a map keyed by string,
 * delegating entirely to AgentProtocol.
 */
package com.gardedor.ws.server

import com.gardedor.common.ClassLoaderInstrumentStatus
import com.gardedor.common.protocol.AgentProtocol
import java.nio.ByteBuffer

internal object AgentQueriesPullAgentClassloadersClosure : (ByteBuffer) -> Map<String, ClassLoaderInstrumentStatus> {

    override fun invoke(it: ByteBuffer): Map<String, ClassLoaderInstrumentStatus> {
        return AgentProtocol.decodeClassLoadersStatusPayload(it)
    }

}
