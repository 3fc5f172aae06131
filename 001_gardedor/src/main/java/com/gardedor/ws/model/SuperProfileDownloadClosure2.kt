package com.gardedor.ws.model

internal class SuperProfileDownloadClosure2(private val onError: () -> Unit) : () -> Unit {

    override fun invoke() {
        onError.invoke()
    }
}
