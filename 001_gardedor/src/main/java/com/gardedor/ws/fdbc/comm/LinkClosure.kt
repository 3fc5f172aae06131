/*
 * Singleton function object that does nothing when invoked, usable as an empty callback.
 */
package com.gardedor.ws.fdbc.comm

internal object LinkClosure : () -> Unit {

    // Does nothing.
    override fun invoke() {
    }
}
