/*
 * Does nothing when invoked, serving as a no-argument callback that produces Unit.
 */
package com.gardedor.ws.server

internal object ServerConnectionClosure : () -> Unit {

    override fun invoke() {}

}
