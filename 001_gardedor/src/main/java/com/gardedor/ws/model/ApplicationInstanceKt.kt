/*
 * Reads an agent_id record at the buffer's current position into an ApplicationInstance.
 */
package com.gardedor.ws.model

import com.gardedor.api.AgentId
import com.gardedor.api.AgentId.AgentType
import com.gardedor.ws.extensions.readString
import java.nio.ByteBuffer

fun ByteBuffer.getApplicationInstance(): ApplicationInstance {
    /*
    * struct agent_id {
      uint64_t longId;
      uint8_t type;
      char name[];
     };
    * */
    getLong() // id
    val type = get()
    val agentName = readString()
    checkNotNull(agentName)
    return ApplicationInstance(
        AgentId(
            agentName,
            AgentType.from(type)
        )
    )
}
