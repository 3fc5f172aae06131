/*
 * When invoked, reports failure by passing the literal "Error" to loadedCallback.
 */
package com.gardedor.ws.model

internal class SuperConfigurationLoadConfigurationClosure2(private val loadedCallback: (String) -> Unit) : () -> Unit {

    override fun invoke() {
        reportError()
    }

    private fun reportError() {
        loadedCallback.invoke("Error")
    }
}
