/*
 * Wraps one outgoing request buffer and delivers its response either by blocking or by an
 * asynchronous callback. Blocking mode is used when neither decode nor callback is given:
 * handleResponse forwards the raw buffer and status through a rendezvous channel to
 * waitForResponseBlocking, which stores them in response and responseStatus. Otherwise
 * handleResponse decodes the buffer and passes the result to the callback. isResponseError then
 * classifies the stored status.
 */
package com.gardedor.ws.comm

import com.gardedor.ws.Defaults
import com.gardedor.ws.extensions.hexString
import com.gardedor.ws.service.fine
import com.gardedor.ws.service.finer
import com.gardedor.ws.service.severe
import com.gardedor.ws.service.warn
import java.nio.ByteBuffer
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

class Request<T> (
    val request: ByteBuffer,
    val requestTimeoutMillis: Long = Defaults.REQUEST_TIMEOUT_MILLIS,
    private val decode: ((ByteBuffer) ->T)?,
    private val callback: ((T?, ResponseResult) -> Unit)? ) {

    private var ch : Channel<Pair<ByteBuffer?, ResponseResult>>? = null
    var response: ByteBuffer? = null
        private set
    var responseStatus: ResponseResult = ResponseResult.SUCCESS
        private set
    enum class RequestError {
        Timeout, Generic
    }

    val async = decode != null

    val sentOn = LocalDateTime.now()

    init {
        // decode and callback must both be null (blocking) or both be set; passing only one fails
        // require with IllegalArgumentException.
        ch = if( decode == null && callback == null) {
            Channel(Channel.RENDEZVOUS)
        }
        else {
            require(decode != null)
            require(callback != null)
            null
        }
    }

    fun handleResponse( requestId: Long, bb: ByteBuffer?, respStatus: ResponseResult = ResponseResult.SUCCESS ) {
        // A rendezvous channel has no buffer, so in blocking mode send suspends inside this
        // coroutine until waitForResponseBlocking receives, and the caller is never held up.
        GlobalScope.launch {
            if (ch != null) {
                // We are in a blocking call, so we need to forward our result to it.
                ch!!.send(Pair(bb, respStatus))
            }
            else {
                // Asynchronous callback
                val validResponse = when(respStatus) {
                    ResponseResult.SUCCESS -> true
                    ResponseResult.ENOENT -> true
                    ResponseResult.ETIMEOUT -> true
                    else -> false
                }
                if (bb != null && validResponse) {
                    try {
                        val startTime = System.currentTimeMillis()
                        val t = decode?.invoke(bb)
                        callback?.invoke(t, respStatus)
                        val endTime = System.currentTimeMillis()
                        val delta = endTime - startTime;
                        fine("RID[${requestId.hexString()}] Processing time: $delta ms")
                    } catch (t: Throwable) {
                        severe(e = t)
                        callback?.invoke(null, ResponseResult.ERROR)
                    }
                } else {
                    if(!validResponse) {
                        warn("RID[${requestId.hexString()}] response not valid [$respStatus]!")
                    }
                    // A null buffer or an invalid status reaches the callback as null with the
                    // original status.
                    callback?.invoke(null, respStatus)
                }
            }
        }
    }

    fun waitForResponseBlocking(requestId: Long, onError: (RequestError) -> Unit)  {

        check(callback == null)
        check(decode == null)
        check(this.ch != null)

        runBlocking {
            try {
                finer("RID[${requestId.hexString()}] Blocking and waiting for the response....")
                // On timeout withTimeout throws TimeoutCancellationException, a
                // CancellationException, so response and responseStatus keep their defaults of
                // null and SUCCESS.
                val r = withTimeout(requestTimeoutMillis) {
                    ch!!.receive()
                }
                response = r.first
                responseStatus = r.second
            } catch (e: CancellationException) {
                warn("RID[${requestId.hexString()}] Sync request timed out.")
                onError(RequestError.Timeout)
            } finally {
                finer( "Closing blocking channel!" )
                // The channel is closed after a single wait, so each blocking request is waited on
                // once.
                ch?.close()
            }
        }
    }

    fun isResponseError ():Boolean {
        // Only SUCCESS, E2BIG and ENOENT are treated as non-errors.
        return when(responseStatus) {
            ResponseResult.SUCCESS -> false
            ResponseResult.E2BIG -> false
            ResponseResult.ENOENT -> false
            else -> true
        }
    }
}
