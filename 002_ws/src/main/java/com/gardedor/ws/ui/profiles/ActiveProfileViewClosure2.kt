/*
 * Singleton no-argument function object whose invoke only returns Unit.
 */
package com.gardedor.ws.ui.profiles

/** Does nothing. */
internal object ActiveProfileViewClosure2 : () -> Unit {
    override fun invoke() = Unit
}
