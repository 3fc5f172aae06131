/*
 * Builds agent-query requests for one agent and sends them over a Link. Each request is an
 * AGENT_QUERY buffer made from a query id, the request id and a payload size, with the agent id
 * written as the first eight bytes. Hot methods and thread dumps are fetched synchronously and
 * decoded here, throwing FDBCException on an error response. The other queries pass the caller's
 * callback plus a decoding closure to link.service.
 */
package com.gardedor.ws.fdbc.manager

import com.gardedor.api.AgentId
import com.gardedor.api.fdbc.FDBCException
import com.gardedor.core.ClassLoaderInstrumentStatus
import com.gardedor.core.protocol.AgentProtocol
import com.gardedor.core.protocol.AgentQueryId
import com.gardedor.core.protocol.ThreadDump
import com.gardedor.core.protocol.net.MessageType
import com.gardedor.ws.fdbc.Agent
import com.gardedor.ws.fdbc.comm.Link
import com.gardedor.ws.fdbc.database.ResponseResult

fun pullHotMethods(link: Link, requestId: Long, agentId: Long): HotMethodsResult? {

    val request = MessageType.AGENT_QUERY.query(AgentQueryId.PULL_HOTMETHODS.id, requestId, 8).also {

        it.putLong(agentId)

    }
    val r = link.service(request, requestId)

    // An error response throws, while a missing response makes the function return null.
    if (r.isResponseError) throw FDBCException()

    return r.response?.let { bb ->

        val dump = AgentProtocol.decodeHotMethodsReportPayload(bb)

        HotMethodsResult(dump.hotMethodsLastHarvestTime, dump.cyclesLeft).also { result ->

            @Suppress("SpellCheckingInspection") dump.hots.forEach {

                result.result[it.className.replace('/', '.') + '\u001F' + it.method] = Pair(it.passedCalls, it.calls)

            }

        }

    }

}

fun pullJMXBeans(link: Link, requestId: Long, agentId: Long, callback: (List<String>, ResponseResult) -> Unit) {

    val request = MessageType.AGENT_QUERY.query(AgentQueryId.PULL_JMX_MBEANS.id, requestId, 8).also {

        it.putLong(agentId)

    }

    link.service(request, requestId, callback, AgentCommandsPullJMXBeansClosure)

}

fun pullAgentPackages(link: Link, requestId: Long, agentId: Long, callback: (String, ResponseResult) -> Unit) {

    val request = MessageType.AGENT_QUERY.query(AgentQueryId.PULL_PACKAGES.id, requestId, 8).also {

        it.putLong(agentId)

    }

    link.service(request, requestId, callback, AgentCommandsPullAgentPackagesClosure)

}

fun pullClassBytes(link: Link, requestId: Long, agentId: Long, classname: String, callback: (ByteArray, ResponseResult) -> Unit) {

    // Slashes become dots before encoding with the platform default charset, which Kotlin's
    // toByteArray makes UTF-8.
    val cb = classname.replace('/', '.').toByteArray()
    val cbl = cb.size.toShort()
    // Payload is 8 bytes of agent id, 2 bytes of length and the name bytes, e.g. "a/B" gives 3
    // bytes and a size of 13.
    val size = 10 + cbl

    val request = MessageType.AGENT_QUERY.query(AgentQueryId.PULL_CLASSBYTES.id, requestId, size).also {

        it.putLong(agentId)
        it.putShort(cbl)
        it.put(cb)

    }

    link.service(request, requestId, callback, AgentCommandsPullClassBytesClosure)

}

fun pullAgentClassloaders(link: Link, requestId: Long, agentId: Long, callback: (Map<String, ClassLoaderInstrumentStatus>, ResponseResult) -> Unit) {

    val request = MessageType.AGENT_QUERY.query(AgentQueryId.PULL_CLASSLOADERS.id, requestId, 8).also {

        it.putLong(agentId)

    }

    // The decoder is given inline, so the classloader status map is built straight from the
    // response buffer.
    link.service(request, requestId, callback) {

        AgentProtocol.decodeClassLoadersStatusPayload(it)

    }

}

fun pullAgentSystemProperties(link: Link, requestId: Long, agentId: Long, callback: (String, ResponseResult) -> Unit) {

    val request = MessageType.AGENT_QUERY.query(AgentQueryId.PULL_JVM_PROPS.id, requestId, 8).also {

        it.putLong(agentId)

    }

    link.service(request, requestId, callback, AgentCommandsPullAgentSystemPropertiesClosure)

}

fun pullRecentLog(link: Link, requestId: Long, agentId: Long, callback: (String, ResponseResult) -> Unit) {

    val request = MessageType.AGENT_QUERY.query(AgentQueryId.PULL_LOGS.id, requestId, 8).also {

        it.putLong(agentId)

    }

    link.service(request, requestId, callback, AgentCommandsPullRecentLogClosure)

}

fun pullThreadsData(link: Link, requestId: Long, agent: Agent): ThreadDump {

    // require throws IllegalArgumentException for FREE_AGENT ids before any request is sent.
    require(agent.id.type != AgentId.AgentType.FREE_AGENT)

    val request = MessageType.AGENT_QUERY.query(AgentQueryId.PULL_THREAD_DUMP.id, requestId, 8).also {

        it.putLong(agent.id.id)

    }

    val r = link.service(request, requestId)

    if (r.isResponseError) throw FDBCException()

    // A null response yields ThreadDump.EMPTY rather than null.
    return r.response?.let { bb ->

        val dump = AgentProtocol.decodeThreadsDumpPayload(bb)

        dump

    } ?: ThreadDump.EMPTY

}
