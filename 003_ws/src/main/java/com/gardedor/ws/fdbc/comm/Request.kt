/*
 * Carries one request buffer and collects its reply, either by blocking the caller or
 * asynchronously through a decode function and callback. The delivering side calls response(),
 * which passes the buffer and status to the waiter over a rendezvous channel from a new coroutine.
 * waitForResponse picks the mode from whether callback is set. The blocking path stores the reply
 * in response and responseStatus, while the async path launches a closure object in GlobalScope.
 */
package com.gardedor.ws.fdbc.comm

import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.service.fine
import com.gardedor.ws.misc.hexString
import com.gardedor.ws.service.warn
import com.gardedor.ws.Defaults
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class Request<T>(val request: ByteBuffer,
                 val requestTimeout: Long =  Defaults.REQUEST_TIMEOUT_MILLIS,
                 internal val decode: ((ByteBuffer) -> T)?,
                 internal val callback: ((T?, ResponseResult) -> Unit)?) {

    /**
     * Both or neither: passing only decode, or only callback, fails require with
     * IllegalArgumentException.
     */
    init {
        if (decode != null || callback != null) {
            require(decode != null)
            require(callback != null)
        }
    }

    enum class RequestError {
        Timeout,
        Generic
    }

    val async = decode != null
    var response: ByteBuffer? = null
        internal set

    var responseStatus: ResponseResult = ResponseResult.SUCCESS
        internal set

    // non-zero buffered channel could be used to
    // determine in code if there's a response ready
    internal val ch = Channel<Pair<ByteBuffer?, ResponseResult>>(Channel.RENDEZVOUS)

    /**
     * Sending from a launched coroutine lets the caller return at once, while on the rendezvous
     * channel the send stays suspended until a waiter receives.
     */
    fun response(bb: ByteBuffer?, respStatus: ResponseResult = ResponseResult.SUCCESS) {
        GlobalScope.launch {
            fine("Sending notification to Request channel...")
            ch.send(Pair(bb, respStatus))
        }
    }

    private fun waitForResponseNonBlocking(requestId: Long, onError: (RequestError) -> Unit) {
        check(callback != null)
        check(decode != null)

        fine("Async request is waiting at least $requestTimeout ms...")

        GlobalScope.launch(block = RequestWaitForResponseNonBlockingClosure(this, requestId, onError))
    }

    private fun waitForResponseBlocking(requestId: Long, onError: (RequestError) -> Unit) {
        check(callback == null)
        check(decode == null)

        // On timeout, withTimeout throws TimeoutCancellationException, a CancellationException
        // caught below, and response and responseStatus keep their defaults of null and SUCCESS.
        runBlocking {
            try {
                fine("RID[${hexString(requestId)}] Blocking and waiting for the response....")
                val response = withTimeout(requestTimeout) {
                    ch.receive()
                }
                this@Request.response = response.first
                this@Request.responseStatus = response.second
            }
            catch (e: CancellationException) {
                warn("RID[${hexString(requestId)}] Sync request timed out.")
                onError(RequestError.Timeout)
            }
            finally {
                    fine("Closing blocking channel!")
                    // Runs after both success and timeout, so the channel is closed once this wait
                    // ends.
                    ch.close()
            }
        }
    }

    fun waitForResponse(requestId: Long, onError: (RequestError) -> Unit) {
        if (callback != null) {
            waitForResponseNonBlocking(requestId, onError)
        } else {
            waitForResponseBlocking(requestId, onError)
        }
    }

    /**
     * E2BIG and ENOENT count as non-errors, and any status not listed falls to else and counts as
     * an error.
     */
    fun isResponseError(): Boolean = when (responseStatus) {
        ResponseResult.ERROR -> true
        ResponseResult.ETIMEOUT -> true
        ResponseResult.E2BIG -> false
        ResponseResult.ENOENT -> false
        ResponseResult.SUCCESS -> false
        else -> true
    }
}
