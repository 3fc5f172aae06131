/*
 * Tracks outstanding requests sent over a Netty channel and matches them to QUERY_RESPONSE
 * messages by request id. Subclasses supply the connection and the channel. service registers a
 * Request in the responses map, sends it, and, for requests that are not async, blocks until a
 * response or an error arrives. handleQueryResponse, called from InboundHandler, removes the entry
 * and delivers the body, while a background watcher expires entries older than their timeout.
 * Because responses is a top-level map, every Link instance shares it.
 */
package com.gardedor.ws.comm

import com.gardedor.common.protocol.QueryResponseStatus
import com.gardedor.ws.extensions.hexString
import com.gardedor.ws.service.fine
import com.gardedor.ws.service.info
import com.gardedor.ws.service.severe
import com.gardedor.ws.service.warn
import io.netty.channel.Channel
import io.netty.channel.nio.NioEventLoopGroup
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

abstract class Link {
    /**
     * One event-loop thread, shut down by close.
     */
    protected val workerGroup = NioEventLoopGroup(1)

    private val requestsTimeoutWatch = Executors.newSingleThreadScheduledExecutor { r: Runnable? ->
        Thread(r).apply {
            setName("[FLP] Request timeout watcher")
            setDaemon(true)
        }
    }

    abstract fun connect(username: String, password: String)
    abstract var channel: Channel?

    init {
        // Runs immediately, then every 10 seconds. The timeout is truncated to whole seconds, so
        // 2500 ms counts as 2 s, and a request can outlive its deadline by up to about 10 s before
        // it is expired.
        this.requestsTimeoutWatch.scheduleAtFixedRate({
            // Keeps one failing callback from ending the schedule, because a scheduled task that
            // throws is not run again.
            kotlin.runCatching {
                val now = LocalDateTime.now()
                responses.values.removeIf { it ->
                    if (it.sentOn.isBefore(now.minusSeconds(TimeUnit.SECONDS.convert(it.requestTimeoutMillis, TimeUnit.MILLISECONDS)))) {
                        info("Request timeout watcher: request timed out.")
                        // Request id 0 is passed because the map values do not carry their key.
                        it.handleResponse(0, null, ResponseResult.ETIMEOUT)
                        return@removeIf true
                    }
                    false
                }
            }.onFailure {
                severe(cause = it)
            }
        }, 0, 10, TimeUnit.SECONDS)
    }

    fun <T> service(
        requestData: ByteBuffer, requestId: Long,
        onResponse: ((T?, ResponseResult) -> Unit)? = null,
        decode: ((ByteBuffer) -> T?)? = null
    ): Request<T> {
        val hexTid = requestId.hexString()
        val request = Request(requestData, decode = decode, callback = onResponse)
        // Registered before sending so that a fast response already finds its entry.
        responses[requestId] = request

        fine("RID[$hexTid] Request of size ${requestData.limit()} enqueued.")
        sendAndFlush(request.request)

        if (!request.async) {
            request.waitForResponseBlocking(requestId) { error ->
                val result = when (error) {
                    Request.RequestError.Timeout -> {
                        warn("RID[$hexTid] Request timed out!")
                        ResponseResult.ETIMEOUT
                    }

                    Request.RequestError.Generic -> {
                        warn("RID[$hexTid] Request error!")
                        ResponseResult.ERROR
                    }
                }
                responses.remove(requestId)
                onResponse?.invoke(null, result)
            }
            // Clears the entry after a blocking wait. The error path has already removed it, and
            // removing a missing key does nothing.
            responses.remove(requestId)
        }
        return request
    }

    /**
     * A synchronous request: blocks until the response arrives, then [Request.getResponse] holds its body.
     */
    fun service(requestData: ByteBuffer, requestId: Long): Request<Any> =
        service<Any>(requestData, requestId, null, null)

    fun close() {
        requestsTimeoutWatch.shutdown()
        workerGroup.shutdownGracefully()
    }

    protected fun sendAndFlush(message: ByteBuffer) {
        // Rewinds so FrameEncoder writes the whole buffer. If there is no channel, the message is
        // silently dropped.
        message.rewind()
        channel?.writeAndFlush(message)
    }
}

/**
 * Keyed by request id and shared by service, handleQueryResponse and the timeout watcher, which
 * can run on different threads.
 */
internal val responses = ConcurrentHashMap<Long, Request<*>>()

fun handleQueryResponse(response: ByteBuffer) {
    // Reads an 8-byte request id and then a 2-byte status, leaving the position at the start of
    // the body.
    val requestId = response.getLong()
    val responseStatus = response.getShort()
    val status = QueryResponseStatus.from(responseStatus)

    val hexTid = requestId.hexString()
    // Removed before delivery, so a late duplicate response finds no entry and is only logged.
    val request = responses.remove(requestId)
    if (request == null) {
        warn("RID[$hexTid] No such request.")
        return
    }

    if (status == null) {
        severe("Invalid response status $responseStatus")
        request.handleResponse(requestId, null, ResponseResult.ERROR)
        return
    }
    val rs = when (status) {
        QueryResponseStatus.ERROR -> ResponseResult.ERROR
        QueryResponseStatus.SUCCESS -> ResponseResult.SUCCESS
        QueryResponseStatus.INCOMPLETE -> ResponseResult.E2BIG
        QueryResponseStatus.ENOENT -> ResponseResult.ENOENT
        QueryResponseStatus.TIMEOUT -> ResponseResult.ETIMEOUT
    }
    val waitingResponsesCount = responses.size

    fine("RID=$hexTid ($rs) Handling query response of size ${response.remaining()}")
    fine("Responses queue size: $waitingResponsesCount")

    // Copies the body into a new big-endian buffer and flips it for reading; an empty body becomes
    // null.
    val bb = if (response.hasRemaining()) {
        ByteBuffer.allocate(response.remaining())
            .also {
                it.order(ByteOrder.BIG_ENDIAN)
                it.put(response)
                it.flip()
            }
    } else {
        null
    }
    request.handleResponse(requestId, bb, rs)
}
