package com.gardedor.ws.service

import com.gardedor.ws.comm.ResponseResult
import com.gardedor.ws.server.ServerConnectionApi

// The Manager applies the expression to the sample text; the callback gets its result
internal class DataServiceValidateRegularExpressionClosure(
    private val regex: String,
    private val sampleText: String,
    private val callback: (ResponseResult, String) -> Unit
) : (ServerConnectionApi) -> Unit {
    override fun invoke(connection: ServerConnectionApi) {
        connection.testRegex(regex, sampleText) { result, r -> callback(r ?: ResponseResult.ERROR, result ?: "") }
    }
}
