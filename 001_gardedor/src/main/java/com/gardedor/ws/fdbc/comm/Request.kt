/*
 * Carries one outgoing request buffer and hands its reply from the receiving side to the waiter
 * through a channel. response() sends the reply pair from a new coroutine. waitForResponse()
 * either blocks with a timeout and stores the pair, or starts a coroutine for callback-style
 * requests. Passing both decode and callback, or neither, chooses the path.
 */
package com.gardedor.ws.fdbc.comm

import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.misc.fine
import com.gardedor.ws.misc.hexString
import com.gardedor.ws.misc.warn
import com.gardedor.ws.ui.preferences.DEFAULT_REQUEST_TIMEOUT_MILLIS
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

class Request<T>(
        val request: ByteBuffer,
        internal val requestTimeout: Long = DEFAULT_REQUEST_TIMEOUT_MILLIS,
        internal val decode: ((ByteBuffer) -> T)?,
        internal val callback: ((T, ResponseResult) -> Unit)?) {

    enum class RequestError {
        Timeout, Generic
    }

    init {
        // Both hooks must be given together or both left null, so each wait path can check for its
        // own case.
        if (decode != null || callback != null) {
            require(decode != null)
            require(callback != null)
        }
    }

    /**
     * Depends on decode only; the init check makes this match callback being non-null, which is
     * what waitForResponse tests.
     */
    val async: Boolean = decode != null

    /**
     * A default Channel() has no buffer, so a send suspends until a waiter receives.
     */
    internal val ch: Channel<Pair<ByteBuffer?, ResponseResult>> = Channel()

    var response: ByteBuffer? = null
        internal set
    var responseStatus: ResponseResult = ResponseResult.SUCCESS
        internal set

    fun response(bb: ByteBuffer?, respStatus: ResponseResult = ResponseResult.SUCCESS) {
        // Sending from a launched coroutine keeps the caller from suspending until the waiter
        // takes the pair.
        GlobalScope.launch {
            fine("Sending notification to Request channel...")
            ch.send(bb to respStatus)
        }
    }

    // Non-blocking asynchronous request waiting.
    private fun waitForResponseNonBlocking(requestId: Long, onError: (RequestError) -> Unit) {
        check(callback != null)
        check(decode != null)

        fine("Async request is waiting at least $requestTimeout ms...")

        GlobalScope.launch(block = RequestWaitForResponseNonBlockingClosure(this, requestId, onError))
    }

    // Synchronous request - wait for the response.
    private fun waitForResponseBlocking(requestId: Long, onError: (RequestError) -> Unit) {
        check(callback == null)
        check(decode == null)

        runBlocking {
            try {
                fine("RID[${hexString(requestId)}] Blocking and waiting for the response....")
                // A timeout throws TimeoutCancellationException, a CancellationException caught
                // below; response and responseStatus then keep their defaults, null and SUCCESS.
                val resp = withTimeout(requestTimeout) { ch.receive() }
                response = resp.first
                responseStatus = resp.second
            } catch (ex: CancellationException) {
                warn("RID[${hexString(requestId)}] Sync request timed out.")
                onError(RequestError.Timeout)
            } finally {
                fine("Closing blocking channel!")
                // Runs after success and timeout alike, so the channel is closed after one wait.
                ch.close()
            }
        }
    }

    fun waitForResponse(requestId: Long, onError: (RequestError) -> Unit) {
        if (callback != null) { // Async request.
            waitForResponseNonBlocking(requestId, onError)
        } else {
            waitForResponseBlocking(requestId, onError)
        }
    }

    /**
     * E2BIG and ENOENT count as non-errors; ERROR, ETIMEOUT and any other result count as errors.
     */
    fun isResponseError() = when (responseStatus) {
        ResponseResult.SUCCESS -> false
        ResponseResult.ERROR -> true
        ResponseResult.E2BIG -> false
        ResponseResult.ENOENT -> false
        ResponseResult.ETIMEOUT -> true
        else -> true
    }
}
