/*
 * Adapts a no-argument error handler, onError, into a function object.
 */
package com.gardedor.ws.model

internal class SuperConfigurationDownloadClosure2(private val onError: () -> Unit) : () -> Unit {

    override fun invoke() {
        handleError()
    }

    private fun handleError() {
        onError.invoke()
    }
}
