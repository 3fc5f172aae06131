package com.gardedor.ws.ui

object UiMainChangeViewClosure : () -> Unit {
    override fun invoke() {}
}
