/*
 * Base for the client side of the connection: subclasses supply the channel and connect, while
 * this class sends requests, tracks them in responses by request id and expires old ones. service
 * registers a Request and writes its buffer. Unless the request is async, it then waits via
 * waitForResponseBlocking and drops the entry from responses. One daemon thread sweeps responses
 * every 10 seconds and answers overdue requests with ETIMEOUT. close stops both the sweeper and
 * the event loop group.
 */
package com.gardedor.ws.comm

import com.gardedor.ws.extensions.hexString
import com.gardedor.ws.service.fine
import com.gardedor.ws.service.info
import com.gardedor.ws.service.severe
import io.netty.channel.Channel
import io.netty.channel.nio.NioEventLoopGroup
import java.nio.ByteBuffer
import java.time.LocalDateTime
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Network link between the client and gardedor web services.
 */
abstract class Link {
    protected val workerGroup: NioEventLoopGroup = NioEventLoopGroup(1)

    private val requestsTimeoutWatch = Executors
            .newSingleThreadScheduledExecutor { r: Runnable ->
                Thread(r).apply {
                    name = "[FLP] Request timeout watcher"
                    isDaemon = true
                }
            }

    init {
        // periodically expires requests that waited longer than their timeout
        requestsTimeoutWatch.scheduleAtFixedRate({
            // runCatching keeps the sweep scheduled, since a periodic task that throws is not run
            // again.
            runCatching {
                val now = LocalDateTime.now()
                responses.values.removeIf {
                    // The conversion truncates, so 2500 ms counts as 2 s. With a 10-second sweep,
                    // a request may wait up to about 10 s past that limit before it times out.
                    val requestTimeoutSeconds = TimeUnit.SECONDS.convert(it.requestTimeoutMillis, TimeUnit.MILLISECONDS)
                    if (it.sentOn.isBefore(now.minusSeconds(requestTimeoutSeconds))) {
                        info("Request timeout watcher: request timed out.")
                        it.handleResponse(0, null, ResponseResult.ETIMEOUT)
                        true
                    } else false
                }
            }.onFailure { ex ->
                severe(throwable = ex)
            }
        }, 0, 10, TimeUnit.SECONDS)
    }

    abstract var channel: Channel?

    abstract fun connect (username: String, password: String)

    fun <T : Any> service(
        requestData: ByteBuffer,
        requestId: Long,
        onResponse: ((T, ResponseResult) -> Unit)? = null,
        decode: ((ByteBuffer) -> T)? = null,
    ): Request<T> {
        val hexTid = hexString(requestId)
        val request = Request(requestData, decode = decode, onResponse = onResponse)

        // Registering before sending means the entry is already there when a quick reply arrives.
        responses[requestId] = request

        fine("RID[$hexTid] Request of size ${requestData.limit()} enqueued.")
        sendAndFlush(request.request)
        if (!request.async) {
            request.waitForResponseBlocking(requestId, LinkServiceClosure(hexTid, requestId, onResponse))
            responses.remove(requestId)
        }

        return request
    }

    fun close() {
        requestsTimeoutWatch.shutdown()
        workerGroup.shutdownGracefully()
    }

    /**
     * Sends the message provided to the open channel, if there is one.
     *
     * @param message message to be sent over a channel.
     */
    protected fun sendAndFlush(message: ByteBuffer) {
        // Rewinding sends the buffer from position 0 even if it was read before; with no channel,
        // nothing is written.
        message.rewind()
        channel?.writeAndFlush(message)
    }
}
