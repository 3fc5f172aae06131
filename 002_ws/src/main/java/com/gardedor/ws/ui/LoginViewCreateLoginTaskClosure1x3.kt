package com.gardedor.ws.ui

import com.gardedor.ws.comm.ResponseResult

/**
 * A stateless singleton, so every caller shares one instance.
 */
internal object LoginViewCreateLoginTaskClosure1x3 : (ResponseResult, Boolean) -> Unit {

    // The login result is deliberately ignored here.
    override fun invoke(result: ResponseResult, success: Boolean) {
    }

}
