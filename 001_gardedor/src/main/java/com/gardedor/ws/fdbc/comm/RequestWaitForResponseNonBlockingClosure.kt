/*
 * Waits, within the request's timeout, for one response, then decodes it and hands the result to
 * the request's callback. A null buffer, or a code other than SUCCESS or E2BIG, reaches the
 * callback as null with that code. A failed decode or callback reaches the callback as null with
 * ERROR. Timeouts and other throwables go to onError instead, and the finally block closes the
 * request's channel.
 */
package com.gardedor.ws.fdbc.comm

import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.service.fine
import com.gardedor.ws.misc.hexString
import com.gardedor.ws.service.severe
import com.gardedor.ws.service.warn

import java.nio.ByteBuffer
import java.util.concurrent.CancellationException

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * @param request The request object containing the request details.
 * @param requestId The unique identifier for the request.
 * @param onError A callback function to handle errors that occur during the request.
 */
internal class RequestWaitForResponseNonBlockingClosure<T>(
  internal val request: Request<T>,
  private val requestId: Long,
  private val onError: (Request.RequestError) -> Unit
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // On expiry withTimeout throws TimeoutCancellationException, a CancellationException, which
      // lands in the timeout branch below.
      val r: Pair<ByteBuffer?, ResponseResult> =
        withTimeout(request.requestTimeout, RequestWaitForResponseNonBlockingRClosure1x1(this))
      val (bb: ByteBuffer?, responseCode: ResponseResult) = r
      fine("Async channel get notification: $responseCode ${bb?.remaining()}")
      // E2BIG still carries a decodable buffer, so it is handled like SUCCESS.
      if (bb == null || (responseCode != ResponseResult.SUCCESS && responseCode != ResponseResult.E2BIG)) {
        request.callback!!(null, responseCode)
        return
      }
      // Failures from decode or callback are caught here, so they never reach onError.
      val exProcess = scope.runCatching {
        val beforeCb = System.currentTimeMillis()
        val response = request.decode!!(bb)
        request.callback!!(response, responseCode)
        val totalTime = System.currentTimeMillis() - beforeCb
        fine("RID[${hexString(requestId)}] Processing time: $totalTime ms")
      }
      if (exProcess.isFailure) {
        request.callback!!(null, ResponseResult.ERROR)
        return
      }
    } catch (ce: CancellationException) {
      warn("RID[${hexString(requestId)}] Async request timed out.")
      onError(Request.RequestError.Timeout)
    } catch (th: Throwable) {
      severe(ex = th)
      onError(Request.RequestError.Generic)
    } finally {
      fine("Closing nonblocking channel!")
      request.ch.close()
    }
    fine("Wait exited.")
  }
}
