/*
 * Fetches agents through a Link. readAgentsResponse sends a request and unwraps the reply,
 * readAgentsFromId splits that reply into 64-byte agent ids, and findAgent asks for one agent
 * asynchronously. An error reply surfaces as FDBCException.
 */
package com.gardedor.ws.fdbc

import com.gardedor.api.AgentId
import com.gardedor.api.fdbc.FDBCException
import com.gardedor.core.protocol.ManagerQueryId
import com.gardedor.core.protocol.net.MessageType
import com.gardedor.ws.fdbc.comm.Link
import com.gardedor.ws.service.fine
import java.nio.ByteBuffer

@Throws(FDBCException::class, FDBCConnectionException::class)
fun readAgentsResponse(link: Link, requestId: Long, request: ByteBuffer) : ByteBuffer? {
    val r = link.service(request,requestId)
    if (r.isResponseError()) {
        throw FDBCException()
    }
    // A reply with no body is treated as no agents, so this returns null and readAgentsFromId
    // returns an empty list.
    r.response?.let{
        return it
    }

    fine("No agents found.")
    return null
}

@Throws(FDBCException::class, FDBCConnectionException::class)
fun readAgentsFromId(link: Link, requestId: Long, request: ByteBuffer) : List<Agent>{

    val agents = ArrayList<Agent>()
    readAgentsResponse(link,requestId,request)?.apply{
        val data = ByteArray(64)
        // Ids are read back to back in 64-byte steps, so a tail shorter than 64 bytes makes the
        // bulk get throw BufferUnderflowException.
        while (this.hasRemaining()) {
            this[data]
            val aId = AgentId(data)
            agents.add(Agent(aId))
        }
        return agents
    }

    return agents
}



@Throws(FDBCException::class, FDBCConnectionException::class)
fun findAgent(link: Link, requestId: Long, agentId: Long, databaseQuery: Boolean, onAgentFound: ((Agent?) -> Unit)){
    val mt = if (databaseQuery)  MessageType.DATABASE_QUERY else MessageType.MANAGER_QUERY
    // The payload is sized to one long, which is exactly the agent id written next.
    val request =  mt.query(ManagerQueryId.AGENTS_SINGLE.id, requestId, Long.SIZE_BYTES).apply {
        putLong(agentId)
    }

    // The parser reads one 64-byte id, and the callback passes on that agent and ignores the
    // result.
    link.service(request,requestId,{ agent, result ->
        onAgentFound(agent)
    },{
        val agent : ByteArray = ByteArray(64)
        it[agent]
        Agent(agent)
    })
}
