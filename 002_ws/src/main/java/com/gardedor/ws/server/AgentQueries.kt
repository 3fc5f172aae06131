/*
 * Builds and sends agent queries over a Link, one function per query kind. Each function encodes
 * an AgentQuery header for the request id and a payload size, then writes the target agent's
 * connection id as the first long. It hands the buffer, the request id, the caller's callback and
 * a decoder lambda to Link.service. The lambda turns the response buffer into the typed value that
 * the callback receives along with a ResponseResult.
 */
package com.gardedor.ws.server

import com.gardedor.common.ClassLoaderInstrumentStatus
import com.gardedor.common.ThreadDump
import com.gardedor.common.protocol.AgentProtocol
import com.gardedor.common.protocol.AgentQuery
import com.gardedor.ws.comm.Link
import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.model.ApplicationInstance.ConnectionId
import com.gardedor.ws.model.HotMethodsResult

fun pullHotMethods(link: Link, requestId: Long, agentId: ConnectionId, callback: (HotMethodsResult?, ResponseResult) -> Unit) {
    // Payload size is Long.SIZE_BYTES (8), exactly the agent id written next; the other single-id
    // queries here use the same layout.
    val buffer = AgentQuery.PULL_HOTMETHODS.encode(requestId, Long.SIZE_BYTES)
    buffer.putLong(agentId.value)
    link.service(buffer, requestId, callback) {
        val dump = AgentProtocol.decodeHotMethodsReportPayload(it)
        // Each value pairs passedCalls with calls; if two reports share a class and method,
        // associate keeps the later one.
        HotMethodsResult().apply {
            // key: dotted class name and method joined by a unit separator (0x1F)
            result = dump.hots.associate { hm -> "${hm.className.replace("/", ".")}\u001f${hm.method}" to Pair(hm.passedCalls, hm.calls) }.toMutableMap()
        }
    }
}

fun pullJMXBeans(link: Link, requestId: Long, agentId: ConnectionId, callback: (List<String>?, ResponseResult) -> Unit) {
    val buffer = AgentQuery.PULL_JMX_MBEANS.encode(requestId, Long.SIZE_BYTES)
    buffer.putLong(agentId.value)
    link.service(buffer, requestId, callback) {
        // Copies the bytes from the current position up to the limit, then decodes them as UTF-8.
        val bprops = ByteArray(it.remaining())
        it.get(bprops)
        val bmbeans = String(bprops, Charsets.UTF_8)
        // One bean per line; trailing empty strings are dropped, so "a", "b" and a final newline
        // give two entries, and an empty body gives an empty list.
        bmbeans.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toList()
    }
}

fun pullAgentPackages(link: Link, requestId: Long, agentId: ConnectionId, callback: (String?, ResponseResult) -> Unit) {
    val buffer = AgentQuery.PULL_PACKAGES.encode(requestId, Long.SIZE_BYTES)
    buffer.putLong(agentId.value)
    link.service(buffer, requestId, callback) {
        // Reads the whole buffer capacity as UTF-8 text, like the system-property and log queries
        // below.
        val bprops = ByteArray(it.capacity())
        it.get(bprops)
        String(bprops, Charsets.UTF_8)
    }
}

fun pullClassBytes(link: Link, requestId: Long, agentId: ConnectionId, classname: String, callback: (ByteArray?, ResponseResult) -> Unit) {
    // The agent is sent a dotted name, so java/lang/String becomes java.lang.String (16 UTF-8
    // bytes).
    val cb = classname.replace('/', '.').toByteArray(Charsets.UTF_8)
    val cbl = cb.size.toShort()
    // Payload is the 8-byte agent id, a 2-byte short length prefix, then the name bytes: 8 + 2 +
    // 16 = 26 for the example above.
    val size = Long.SIZE_BYTES + Short.SIZE_BYTES + cbl
    val buffer = AgentQuery.PULL_CLASSBYTES.encode(requestId, size)
    buffer.putLong(agentId.value)
    buffer.putShort(cbl)
    buffer.put(cb)
    link.service(buffer, requestId, callback) {
        // Returns the raw response bytes unchanged, sized by the buffer capacity.
        val bytes = ByteArray(it.capacity())
        it.get(bytes)
        bytes
    }
}

fun pullAgentClassloaders(link: Link, requestId: Long, agentId: ConnectionId, callback: (Map<String, ClassLoaderInstrumentStatus>?, ResponseResult) -> Unit) {
    val buffer = AgentQuery.PULL_CLASSLOADERS.encode(requestId, Long.SIZE_BYTES)
    buffer.putLong(agentId.value)
    link.service(buffer, requestId, callback) {
        AgentProtocol.decodeClassLoadersStatusPayload(it)
    }

}

fun pullAgentSystemProperties(link: Link, requestId: Long, agentId: ConnectionId, callback: (String?, ResponseResult) -> Unit) {
    val buffer = AgentQuery.PULL_JVM_PROPS.encode(requestId, Long.SIZE_BYTES)
    buffer.putLong(agentId.value)
    link.service(buffer, requestId, callback) {
        val bprops = ByteArray(it.capacity())
        it.get(bprops)
        String(bprops, Charsets.UTF_8)
    }

}

fun pullRecentLog(link: Link, requestId: Long, agentId: ConnectionId, callback: (String?, ResponseResult) -> Unit) {
    val buffer = AgentQuery.PULL_LOGS.encode(requestId, Long.SIZE_BYTES)
    buffer.putLong(agentId.value)
    link.service(buffer, requestId, callback) {
        val bprops = ByteArray(it.capacity())
        it.get(bprops)
        String(bprops, Charsets.UTF_8)
    }
}

fun pullThreadsData(link: Link, requestId: Long, agent: ConnectionId, callback: (ThreadDump?, ResponseResult) -> Unit) {
    val buffer = AgentQuery.PULL_THREAD_DUMP.encode(requestId, Long.SIZE_BYTES)
    buffer.putLong(agent.value)
    link.service(buffer, requestId, callback) {
        AgentProtocol.decodeThreadsDumpPayload(it)
    }
}
