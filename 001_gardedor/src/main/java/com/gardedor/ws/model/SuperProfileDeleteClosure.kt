package com.gardedor.ws.model

internal class SuperProfileDeleteClosure(private val removedCallback: (String?) -> Unit) : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        removedCallback(if (result) null else "error")
    }
}
