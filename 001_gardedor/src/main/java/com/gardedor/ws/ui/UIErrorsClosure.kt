package com.gardedor.ws.ui

/**
 * Stateless singleton, so one instance can serve every caller.
 */
internal object UIErrorsClosure : (Long, Long, List<UIErrors.ErrorEntry>) -> Unit {
    override fun invoke(from: Long, to: Long, response: List<UIErrors.ErrorEntry>) {
        // Default callback: ignores its arguments.
    }
}
