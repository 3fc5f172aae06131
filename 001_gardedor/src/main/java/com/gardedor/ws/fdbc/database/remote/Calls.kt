/*
 * Fetches extension data for calls over a Link. It picks the calls that need extensions and writes
 * an agent id and extension id pair for each into a DATABASE_QUERY request. It then parses the
 * reply by matching each entry back to its call and loading the extension bytes into it.
 */
package com.gardedor.ws.fdbc.database.remote

import com.gardedor.core.protocol.DatabaseQueryId
import com.gardedor.core.protocol.net.MessageType
import com.gardedor.fdbc.ExtId
import com.gardedor.ws.fdbc.comm.Link
import com.gardedor.ws.fdbc.database.Call
import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.fdbc.database.RootCall
import com.gardedor.ws.service.fine
import com.gardedor.ws.service.severe
import java.nio.ByteBuffer

fun getCallsExtensions(link: Link, scall: RootCall, callback: (Any?, ResponseResult) -> Unit) {

    // A null allInvokees is reported as ENOENT with a null result.
    val invokees = scall.allInvokees
    if (invokees != null) getCallsExtensions(link, invokees, callback)
    else callback(
            null.also { fine("Empty super call invokees set: ${scall.invokees}") },
            ResponseResult.ENOENT
    )
}

fun getCallsExtensions(link: Link, calls: Collection<Call>, callback: (Any?, ResponseResult) -> Unit) {

    // Only calls with extensions, an extId and empty parameters are requested. When none qualify,
    // SUCCESS is reported at once.
    val callsList = calls.filter { it.hasExtensions() && it.extId != null && it.parameters.isEmpty() }.sortedBy { it.agentId }
    if (callsList.isEmpty()) callback(null, ResponseResult.SUCCESS)
    else {
        val callsMap = callsList.fold(mutableMapOf<Long, MutableList<Call>>()) { map, call ->
            map.compute(call.agentId) { _, list ->
                if (list == null) mutableListOf(call)
                else {
                    list += call
                    list
                }
            }
            map
        }

        // The request reserves 20 bytes per call, so three calls reserve 60.
        val qsize = callsList.size.times(20)
        val requestId = generateDatabaseRequestId()
        val request = MessageType.DATABASE_QUERY.query(DatabaseQueryId.EXTENSIONS.id, requestId, qsize).apply {
            callsList.forEach {
                putLong(it.agentId); put(it.extId!!.get())
            }
        }

        fun readExtensions(data: ByteBuffer): List<Call> = mutableListOf<Call>().also {
            while (data.hasRemaining()) {

                val agentId = data.long
                val id = ExtId(data)
                // size is sent as an unsigned short
                val extSize = data.short.toInt() and 0xffff

                // Each reply entry is found by a linear search on both agent id and extension id.
                // The reply holds an agent id, an ExtId and a size before the extension bytes.
                callsList.asSequence().find { c -> c.agentId == agentId && c.extId == id }?.also { call ->
                    call.loadExtensions(extSize, data)
                    it.add(call)

                } ?: run {
                    // An unknown identifier stops parsing, and the calls loaded so far are
                    // returned.
                    severe("Extension identifier not found!")
                    return it
                }
            }
        }
        // The request id pairs the reply with this request, and readExtensions is the parser for
        // it.
        link.service(request, requestId, callback, ::readExtensions)
    }
}
