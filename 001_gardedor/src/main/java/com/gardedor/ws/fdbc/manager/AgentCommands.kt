/*
 * Builds agent query requests, sends them over a Link and decodes what the agent sends back. Each
 * function creates a request for one query id and request id, sized for its payload, and writes
 * the agent id as a long first. pullHotMethods and pullThreadsData wait for the reply themselves
 * and throw FDBCException when it is an error. The others hand link.service a decoder lambda and a
 * callback, and the lambda turns the response buffer into the value that reaches the callback.
 */
package com.gardedor.ws.fdbc.manager

import com.gardedor.api.AgentId
import com.gardedor.api.fdbc.FDBCException
import com.gardedor.common.ClassLoaderInstrumentStatus
import com.gardedor.core.protocol.AgentProtocol
import com.gardedor.core.protocol.AgentQueryId
import com.gardedor.common.ThreadDump
import com.gardedor.core.protocol.net.MessageType
import com.gardedor.ws.fdbc.Agent
import com.gardedor.ws.fdbc.FDBCConnectionException
import com.gardedor.ws.fdbc.comm.Link
import com.gardedor.ws.fdbc.database.ResponseResult

@Throws(FDBCConnectionException::class)
fun pullHotMethods(link: Link, requestId: Long, agentId: Long): HotMethodsResult? {
    // The payload size of 8 fits exactly the one long agent id written next.
    val request = MessageType.AGENT_QUERY.query(AgentQueryId.PULL_HOTMETHODS.id, requestId, 8)
    request.putLong(agentId)
    val r = link.service(request, requestId)
    if(r.isResponseError()) {
        throw FDBCException()
    }
    // An error reply throws above, but a non-error reply with no buffer makes the function return
    // null.
    r.response?.let { bb ->
        val dump = AgentProtocol.decodeHotMethodsReportPayload(bb)
        return HotMethodsResult(
            dump.hotMethodsLastHarvestTime,
            dump.cyclesLeft
        ).also {
            // key is "<dotted class name>\u001F<method>"
            dump.hots.forEach {
                h -> it.result[h.className.replace("/".toRegex(), ".") + '\u001F' + h.method] = Pair(h.passedCalls, h.calls)
            }
        }
    }
    return null   
}

@Throws(FDBCConnectionException::class)
fun pullJMXBeans(link: Link, requestId: Long, agentId: Long, callback: (List<String>, ResponseResult) -> Unit) {
    val request = MessageType.AGENT_QUERY.query(AgentQueryId.PULL_JMX_MBEANS.id, requestId, 8)
    request.putLong(agentId)
    link.service(request, requestId, callback,  {
        // Copies only the bytes between position and limit, then decodes them as UTF-8.
        val bprops = ByteArray(it.remaining())
        it.get(bprops)
        val bmbeans = String(bprops, Charsets.UTF_8)
        // Entries are split on newlines and trailing empty entries are dropped, so "a\nb\n" gives
        // ["a", "b"] and an empty payload gives an empty list.
        val mbs = bmbeans.split("\n".toRegex()).dropLastWhile { b -> b.isEmpty() }.toTypedArray()
        listOf(*mbs)
    })
}

@Throws(FDBCConnectionException::class)
fun pullAgentPackages(link: Link, requestId: Long, agentId: Long, callback: (String, ResponseResult) -> Unit) {
    val request = MessageType.AGENT_QUERY.query(AgentQueryId.PULL_PACKAGES.id, requestId, 8)
    request.putLong(agentId)
    link.service(request, requestId, callback, {
        // Sizes the array by capacity() rather than remaining(), so the whole buffer is read as
        // UTF-8 text.
        val bprops = ByteArray(it.capacity())
        it.get(bprops)
        String(bprops, Charsets.UTF_8)
    })
}

@Throws(FDBCConnectionException::class)
fun pullClassBytes(link: Link, requestId: Long, agentId: Long, classname: String, callback: (ByteArray, ResponseResult) -> Unit) {
    // The agent receives the class name with dots, whatever separator the caller used.
    val s = classname.replace('/', '.')
    val cb = s.toByteArray(Charsets.UTF_8)
    val cbl = cb.size.toShort()
    // The payload is 8 bytes for the agent id, 2 for the short length and then the name bytes, so
    // "a/B" becomes "a.B", 3 bytes, and a 13-byte payload.
    val request = MessageType.AGENT_QUERY.query(AgentQueryId.PULL_CLASSBYTES.id, requestId, 10 + cbl).also {
        it.putLong(agentId)
        it.putShort(cbl)
        it.put(cb)
    }
    link.service(request, requestId, callback, {
        val bytes = ByteArray(it.capacity())
        it.get(bytes)
        bytes
    })
}

@Throws(FDBCConnectionException::class)
fun pullAgentClassloaders(link: Link, requestId: Long, agentId: Long, callback: (Map<String, ClassLoaderInstrumentStatus>, ResponseResult) -> Unit) {
    val request = MessageType.AGENT_QUERY.query(AgentQueryId.PULL_CLASSLOADERS.id, requestId, 8)
    request.putLong(agentId)
    link.service(request, requestId, callback, {
        // The whole buffer goes to the protocol decoder, which yields a map from String to
        // ClassLoaderInstrumentStatus.
        AgentProtocol.decodeClassLoadersStatusPayload(it)
    })
}

@Throws(FDBCConnectionException::class)
fun pullAgentSystemProperties(link: Link, requestId: Long, agentId: Long, callback: (String, ResponseResult) -> Unit) {
    val request = MessageType.AGENT_QUERY.query(AgentQueryId.PULL_JVM_PROPS.id, requestId, 8)
    request.putLong(agentId)
    link.service(request, requestId, callback, {
        val bprops = ByteArray(it.capacity())
        it.get(bprops)
        String(bprops, Charsets.UTF_8)
    })
}

@Throws(FDBCConnectionException::class)
fun pullRecentLog(link: Link, requestId: Long, agentId: Long, callback: (String, ResponseResult) -> Unit) {
    val request = MessageType.AGENT_QUERY.query(AgentQueryId.PULL_LOGS.id, requestId, 8)
    request.putLong(agentId)
    link.service(request, requestId, callback, {
        val bprops = ByteArray(it.capacity())
        it.get(bprops)
        String(bprops, Charsets.UTF_8)
    })
}

@Throws(FDBCConnectionException::class)
fun pullThreadsData(link: Link, requestId: Long, agent: Agent): ThreadDump {
    // require throws IllegalArgumentException for a FREE_AGENT before any request is built or
    // sent.
    require(agent.id.type != AgentId.AgentType.FREE_AGENT)
    val request = MessageType.AGENT_QUERY.query(AgentQueryId.PULL_THREAD_DUMP.id, requestId, 8)
    request.putLong(agent.id.id)
    val r = link.service(request, requestId)
    if(r.isResponseError()) {
        throw FDBCException()
    }
    r.response?.let { bb ->
        return AgentProtocol.decodeThreadsDumpPayload(bb)
    }
    // A missing response buffer gives ThreadDump.EMPTY here, where pullHotMethods returns null in
    // the same case.
    return ThreadDump.EMPTY
}
