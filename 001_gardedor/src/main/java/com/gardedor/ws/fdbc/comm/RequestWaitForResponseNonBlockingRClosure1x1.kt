/*
 * Suspends on the channel of the request held by the given closure and returns the reply pair that
 * Request.response() sends into it.
 */
package com.gardedor.ws.fdbc.comm

import com.gardedor.ws.fdbc.database.ResponseResult
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope

// Receives the response pair from the request's channel.
internal class RequestWaitForResponseNonBlockingRClosure1x1(
        private val closure: RequestWaitForResponseNonBlockingClosure<*>
) : suspend CoroutineScope.() -> Pair<ByteBuffer?, ResponseResult> {
    override suspend fun invoke(scope: CoroutineScope): Pair<ByteBuffer?, ResponseResult> =
            closure.request.ch.receive()
}
