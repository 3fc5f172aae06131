package com.gardedor.ws.ui

internal object UIErrorsClosure : (Long, Long, MutableList<UIErrors.ErrorEntry>) -> Unit {
    override fun invoke(from: Long, to: Long, response: MutableList<UIErrors.ErrorEntry>) {
        // Default callback: ignores its arguments.
    }
}
