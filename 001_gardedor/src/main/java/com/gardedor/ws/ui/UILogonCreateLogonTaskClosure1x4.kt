/*
 * A callback for a response and a more-results flag that does nothing with either.
 */
package com.gardedor.ws.ui

import com.gardedor.ws.fdbc.database.ResponseResult

internal object UILogonCreateLogonTaskClosure1x4 : (ResponseResult, Boolean) -> Unit {
    override fun invoke(response: ResponseResult, hasMore: Boolean) {
        // The response is ignored
    }

}
