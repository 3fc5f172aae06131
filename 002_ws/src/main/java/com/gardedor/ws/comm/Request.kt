/*
 * Tracks one request and routes its reply either to a decode-and-callback pair on a background
 * coroutine or to a thread blocked in waitForResponseBlocking. handleResponse receives replies; in
 * synchronous mode it passes buffer and status through a rendezvous channel to the waiter, which
 * stores them for getResponse and getResponseStatus.
 */
package com.gardedor.ws.comm

import com.gardedor.ws.Defaults
import com.gardedor.ws.comm.ResponseResult.*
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

class Request<T>(
    val request: ByteBuffer,
    val requestTimeoutMillis: Long = Defaults.REQUEST_TIMEOUT_MILLIS,
    private val decode: ((ByteBuffer) -> T?)?,
    private val callback: ((T?, ResponseResult) -> Unit)?
) {
    private var ch: Channel<Pair<ByteBuffer?, ResponseResult>>? = null
    private var response: ByteBuffer? = null
    private var responseStatus: ResponseResult = ResponseResult.SUCCESS

    /**
     * True exactly when decode and callback are both supplied, since init rejects having only one
     * of them.
     */
    val async: Boolean = decode != null

    init {
        // Without decode and callback the request is synchronous and waits on a channel.
        if(decode == null && callback == null){
            ch = Channel()
        } else {
            require(decode != null)
            require(callback != null)
        }
    }

    val sentOn: LocalDateTime = LocalDateTime.now()

    fun handleResponse(
        requestId: Long,
        bb: ByteBuffer?,
        respStatus: ResponseResult = ResponseResult.SUCCESS
    ) {
        // On GlobalScope, so the caller returns at once and decode and callback run elsewhere.
        GlobalScope.launch {
            ch?.let {
                it.send(Pair(bb, respStatus))
                return@launch
            }

            // ENOENT and ETIMEOUT still reach decode when a buffer is present; other statuses go
            // straight to the callback with null.
            val responseValid = respStatus in listOf(SUCCESS, ENOENT, ETIMEOUT)

            if(bb != null && responseValid) {
                val start = System.currentTimeMillis()
                runCatching {
                    val decodedResponse = decode?.invoke(bb)
                    callback?.invoke(decodedResponse, respStatus)

                    val processingTime = System.currentTimeMillis() - start
                    fine("RID[${requestId.hexString()}] Processing time: $processingTime ms")
                }.onFailure {
                    severe(throwable = it)
                    callback?.invoke(null, ResponseResult.ERROR)
                }
            } else {
                if(!responseValid) {
                    warn("RID[${requestId.hexString()}] response not valid [$respStatus]!")
                }
                // Also reached for a null buffer with a valid status, passing null without a
                // warning.
                callback?.invoke(null, respStatus)
            }
        }
    }

    fun waitForResponseBlocking(requestId: Long, onError: (RequestError) -> Unit) {
        // Only synchronous requests may block; async ones fail here with IllegalStateException.
        check(callback == null)
        check(decode == null)
        check(ch != null)

        runBlocking {
            try {
                finer("RID[${requestId.hexString()}] Blocking and waiting for the response....")

                val r = withTimeout(requestTimeoutMillis) {
                    ch!!.receive()
                }
                response = r.first
                responseStatus = r.second
            } catch (ce: CancellationException) {
                warn("RID[${requestId.hexString()}] Sync request timed out.")
                onError(RequestError.Timeout)
            } finally {
                finer("Closing blocking channel!")
                ch?.close()
            }
        }
    }

    fun isResponseError(): Boolean =
        when (responseStatus) {
            // E2BIG counts as success here while ETIMEOUT counts as error, unlike the validity
            // list in handleResponse.
            SUCCESS, E2BIG, ENOENT -> false
            else -> true
        }

    fun getResponse(): ByteBuffer? = response

    fun getResponseStatus(): ResponseResult = responseStatus



    enum class RequestError {
        Timeout, Generic
    }
}
